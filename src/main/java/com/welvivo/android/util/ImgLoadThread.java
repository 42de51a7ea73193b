/*
 * Thread that downloads each URL not already in the shared cache, caches it, and sends the handler
 * a message holding only cl 0 after each success. The message carries no URL, so the receiver only
 * learns that some image arrived. Cached, blank and failed URLs send nothing, so a list that is
 * fully cached produces no message.
 */
package com.welvivo.android.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 *@Description:图片加载线程, 每加载完一张图片放入内存缓存并通知handler(cl为0)
 */

public class ImgLoadThread extends Thread {
	private String[] urls;
	private Handler handler;

	public ImgLoadThread(String[] urls, Handler handler) {
		this.urls = urls;
		this.handler = handler;
	}

	@Override
	public void run() {
		if (urls == null) {
			return;
		}
		for (String url : urls) {
			//跳过空地址和已缓存的图片
			if (url == null || url.length() == 0 || GlobalUtil.getBitmapFromMemCache(url) != null) {
				continue;
			}
			Bitmap bitmap = GlobalUtil.loadBitmap(url);
			if (bitmap == null) {
				continue;
			}
			GlobalUtil.addBitmapToMemoryCache(url, bitmap);
			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("cl", 0);
			message.setData(b);
			handler.sendMessage(message);
		}
	}
}
