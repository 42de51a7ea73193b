/*
 * Runnable that goes through the URLs in order. It downloads each one that is not cached and
 * caches it, then sends the handler a message with the URL and a slot tag. Unlike ImgLoadThread,
 * it also sends a message for images that were already cached, so the home screen can place them.
 * Blank URLs and failed downloads send nothing.
 */
package com.welvivo.android.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 *@Description:首页品牌图片加载线程; 广告位14为中间图片, 13和15的第一张在左、第二张在右
 */

public class HomeImgLoadThread implements Runnable {
	private String[] urls;
	private Handler handler;
	private int position;

	public HomeImgLoadThread(String[] urls, Handler handler, int position) {
		this.urls = urls;
		this.handler = handler;
		this.position = position;
	}

	@Override
	public void run() {
		if (urls == null) {
			return;
		}
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i];
			if (url == null || url.length() == 0) {
				continue;
			}
			//已缓存的图片不再下载, 但仍通知handler显示
			if (GlobalUtil.getBitmapFromMemCache(url) == null) {
				Bitmap bitmap = GlobalUtil.loadBitmap(url);
				if (bitmap == null) {
					continue;
				}
				GlobalUtil.addBitmapToMemoryCache(url, bitmap);
			}
			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("cl", 0);
			b.putString("imgUrl", url);
			// Slot 14 always uses the tag "center". Any other slot joins a side with the slot
			// number: position 13 gives "left13" for index 0 and "right13" for every later index.
			if (position == 14) {
				b.putString("position", "center");
			} else {
				b.putString("position", (i == 0 ? "left" : "right") + position);
			}
			message.setData(b);
			handler.sendMessage(message);
		}
	}
}
