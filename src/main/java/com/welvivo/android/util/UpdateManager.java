/*
 * Asks the user whether to update and, on consent, downloads the package at apkUrl into the app's
 * external files directory or cache directory while showing progress, then opens the system
 * installer on the file. The download runs on a background thread that reports only through
 * mHandler messages, so the progress dialog is touched only on the handler's thread.
 * checkUpdateInfo is the entry point, and it must run first: it leads to showDownloadDialog, which
 * creates the dialog the handler later updates and dismisses.
 */
package com.welvivo.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *@Description:版本更新: 询问用户, 下载新的安装包并打开安装
 */

public class UpdateManager {
	private Context mContext;
	private String apkUrl;
	private String fileName;
	private ProgressDialog progressDialog;

	public UpdateManager(Context context, String apkUrl, String fileName) {
		this.mContext = context;
		this.apkUrl = apkUrl;
		this.fileName = fileName;
	}

	//下载进度(what 0), 下载完成(what 1), 下载失败(what 2)
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries the percent in arg1, what 1 carries the finished File in obj, and
			// what 2 signals failure.
			switch (msg.what) {
			case 0:
				progressDialog.setProgress(msg.arg1);
				break;
			case 1:
				progressDialog.dismiss();
				installApk((File) msg.obj);
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新").setMessage("有最新的软件包，是否更新？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("软件版本更新");
		progressDialog.setMessage("正在下载...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays up until the handler dismisses it on message 1 or 2.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File dir = mContext.getExternalFilesDir(null);
					// getExternalFilesDir returns null when external storage is unavailable, so
					// the file falls back to internal cache.
					if (dir == null) {
						dir = mContext.getCacheDir();
					}
					File apkFile = new File(dir, fileName);
					conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// A non-200 status is thrown into the catch below, which reports it as message
					// 2.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					// getContentLength is -1 when the server sends no length; then no progress is
					// posted and the bar stays put.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					int count = 0;
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						count += len;
						if (length > 0) {
							// Computed in long so large files don't overflow: 2,000,000 of
							// 8,000,000 bytes gives 200,000,000 / 8,000,000 = 25.
							mHandler.obtainMessage(0, (int) (count * 100L / length), 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					// Sent only after the streams close, so the installer gets the whole file.
					mHandler.obtainMessage(1, apkFile).sendToTarget();
				} catch (Exception e) {
					// Any exception, from a bad URL to a read error, ends in the same failure
					// toast.
					mHandler.sendEmptyMessage(2);
				} finally {
					// Runs on success and failure alike.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
