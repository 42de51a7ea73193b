/*
 * Robolectric tests of the bottle-code scanner: Home's scan button opens the capture screen, a
 * frame holding a drawn QR code is fed through the shadow camera's preview callback, and the
 * result screen's fields are checked. Frames are built in NV21 from ZXing's QR writer at the
 * camera's preview size, and the camera is read from the activity's private field by reflection.
 */
package com.welvivo.android;

import static com.welvivo.android.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvivo.android.activity.CaptureActivity;
import com.welvivo.android.activity.CaptureResultActivity;
import com.welvivo.android.activity.HomeActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

@SuppressWarnings("deprecation")
public class ScanTest extends AppTestBase {
	@Test
	public void scannedBottleCodeShowsItsSecurityInfo() throws Exception {
		CaptureActivity capture = openScanner();
		shadowOf(camera(capture)).invokePreviewCallback(frame(capture, "JLD0001"));
		CaptureResultActivity result = awaitResult(capture);
		assertEquals("酱香典藏 53度 500ml", text(result, R.id.winename));
		assertEquals("53°", text(result, R.id.degree));
		assertEquals("2024-05-20", text(result, R.id.outdate));
		assertEquals("2024-05-20 19:10:00", text(result, R.id.receivingdate));
		assertEquals("李师傅", text(result, R.id.deliverymans));
		assertEquals("13800000001", text(result, R.id.CPhone));
		assertEquals("湖北省武汉市江汉区解放大道100号", text(result, R.id.CAddress));
	}

	@Test
	public void unknownCodeIsReportedAndScanningGoesOn() throws Exception {
		CaptureActivity capture = openScanner();
		Camera camera = camera(capture);
		// A blank frame decodes to nothing and shows no toast.
		shadowOf(camera).invokePreviewCallback(frame(capture, null));
		settle();
		assertNull(toast());
		shadowOf(camera).invokePreviewCallback(frame(capture, "JLD9999"));
		await(() -> "未查询到防伪信息".equals(toast()));
		// An unknown code only toasts; scanning goes on, so a later frame still opens a result.
		assertNull(shadowOf(capture).peekNextStartedActivity());
		shadowOf(camera).invokePreviewCallback(frame(capture, "JLD0002"));
		assertEquals("花雕酒 十年陈 500ml", text(awaitResult(capture), R.id.winename));
	}

	/** Home's scan button, then the preview surface comes up as the device would make it. */
	private static CaptureActivity openScanner() {
		HomeActivity home = tab(startMain(0), "首页");
		click(home, R.id.code);
		CaptureActivity capture = next(home, CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The fake holder does not call back on its own, so surfaceCreated is invoked here to let
		// the activity set up its preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	private static Camera camera(CaptureActivity capture) throws Exception {
		// camera is a private field of the activity.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(capture);
	}

	/** A camera preview frame (NV21) of the camera's preview size showing the QR code of {@code text}, or blank. */
	private static byte[] frame(CaptureActivity capture, String text) throws Exception {
		Camera.Size size = camera(capture).getParameters().getPreviewSize();
		// NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution,
		// w*h*3/2 bytes; a 640x480 preview gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame is grey; the luma plane is then set to a light 220.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, size.width * size.height, (byte) 220);
		if (text != null) {
			// The code spans three quarters of the shorter side and is centred: at 640x480, side
			// 360, left 140, top 60.
			int side = Math.min(size.width, size.height) * 3 / 4;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (size.width - side) / 2, top = (size.height - side) / 2;
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						// Dark modules get luma 20 at offset row*width+column; chroma stays
						// neutral.
						frame[(top + y) * size.width + left + x] = 20;
					}
				}
			}
		}
		return frame;
	}

	private static CaptureResultActivity awaitResult(CaptureActivity capture) {
		// The capture screen finishes once it has a result, so its next started activity is the
		// result screen.
		await(capture::isFinishing);
		return next(capture, CaptureResultActivity.class);
	}
}
