/*
 * Static image helpers: turning a server path into a full URL, downloading a bitmap, and an LRU
 * memory cache keyed by URL string. The loader threads check the cache, download on a miss, and
 * then add the result. The cache is static, so it is shared by every caller for the life of the
 * process.
 */
package com.welvivo.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *@Description:全局工具类(图片地址转换, 图片内存缓存)
 */

public class GlobalUtil {
	//图片内存缓存, 最多占用可用内存的八分之一(单位KB)
	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		// Sizes are counted in KB to match the limit. A 256 MB heap gives 262144 / 8 = 32768 KB,
		// and a 1000x1000 ARGB_8888 bitmap takes 3906 KB, so about 8 of them fit.
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * 把服务器返回的相对图片路径转换为完整地址, 完整的http地址原样返回
	 */
	public static String convertImgUrl(String path) {
		if (path == null || path.length() == 0 || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		// Leading slashes are removed because serverUrl already ends with "/", so "/img/a.png"
		// becomes serverUrl + "img/a.png".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return InterfaceUtil.serverUrl + path;
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry for the key is kept, not replaced.
		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 下载图片(在子线程中调用), 失败时返回null
	 */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			// Relative paths are resolved here, so callers can pass server paths directly.
			conn = (HttpURLConnection) new URL(convertImgUrl(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A non-200 status and any exception both give null. decodeStream also returns null
			// for data it cannot decode. The connection is disconnected in finally on every path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
