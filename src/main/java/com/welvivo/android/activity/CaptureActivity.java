/*
 * Scans QR codes with the legacy Camera API. The surface callbacks open the camera and start a
 * preview with this activity as the frame callback, and release the camera when the surface is
 * destroyed. Each preview frame goes to decode. The first frame that yields text sets decoded,
 * which makes later frames return at once; it then beeps and sends the text as "code" to
 * "securityinfo". On reply 1 the whole JSON is handed to CaptureResultActivity as a string and
 * this activity finishes. On reply 2 a toast shows and decoded is cleared, so scanning resumes.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描二维码: 相机预览的每一帧按二维码解码, 解出后查询防伪信息并打开CaptureResultActivity
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private ImageView back;
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Set from a successful decode until a failed lookup clears it; while it is set, frames are
	 * ignored, so only one request is in flight.
	 */
	private boolean decoded = false;
	/**
	 * One reader is reused for every frame; its QR-only hints are set once in onCreate.
	 */
	private MultiFormatReader reader = new MultiFormatReader();
	private ThreadUtil threadUtil;
	private HashMap<String, String> hashMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_code_layout);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the formats to QR_CODE keeps the reader from trying other barcode types on
		// every frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.getHolder().addCallback(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// This rotates only the on-screen preview for portrait. The bytes passed to
			// onPreviewFrame stay in the camera's native orientation, which is why decode uses
			// previewSize unchanged.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// Read once here; every frame is assumed to have these dimensions.
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// closeCamera releases whatever was acquired before the failure, so a half-opened
			// camera is not left held.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopPreview and release, so no frame reaches
			// onPreviewFrame after the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoded) {
			return;
		}
		String text = decode(data, previewSize.width, previewSize.height);
		if (text != null) {
			decoded = true;
			handleDecode(text);
		}
	}

	/**
	 * 把一帧YUV预览数据按二维码解码, 解不出时返回null
	 */
	String decode(byte[] data, int width, int height) {
		// The crop is the whole frame, from 0,0 at full width and height. Only the luminance plane
		// at the start of the YUV data is read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// Any failure, including finding no code, becomes null. The finally block resets the
			// reader so state from this frame does not carry into the next.
			return reader.decodeWithState(bitmap).getText();
		} catch (Exception e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/**
	 * 解码成功: 提示音, 向服务器查询防伪信息
	 */
	void handleDecode(String text) {
		// create can return null; then there is no beep, but the lookup still runs. A player that
		// does play is released when it completes.
		MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.beep);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		}
		threadUtil = new ThreadUtil(handler);
		hashMap.put("code", text);
		threadUtil.doStartRequest(false, "securityinfo", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jsonObject", jsonObject.toJSONString());
				intent.putExtras(bundle);
				intent.setClass(CaptureActivity.this, CaptureResultActivity.class);
				startActivity(intent);
				finish();
				break;
			case 2:
				Toast.makeText(CaptureActivity.this, "未查询到防伪信息", Toast.LENGTH_SHORT).show();
				// 继续扫描
				decoded = false;
				break;
			}
		}
	};
}
