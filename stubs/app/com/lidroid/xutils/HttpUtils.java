// Stand-in for xUtils' HttpUtils: send() makes the request with HttpURLConnection on a background thread
// (query parameters appended to the URL) and posts the answer to the callback on the main thread.
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String body = null;
				HttpException error = null;
				try {
					String query = params == null ? "" : params.getQueryString();
					String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
					HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
					conn.setRequestMethod(method.name());
					if (method == HttpRequest.HttpMethod.POST) {
						// no body parameters are added by the callers: an empty form body
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						conn.getOutputStream().close();
					}
					int status = conn.getResponseCode();
					// Only status 200 counts as success in this stub, while xUtils' own handler
					// accepts any status below 300, so 201 or 204 reaches onFailure here.
					if (status == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) != -1;)
							out.write(buf, 0, n);
						in.close();
						body = out.toString("UTF-8");
					} else {
						error = new HttpException("HTTP " + status);
					}
					conn.disconnect();
				} catch (IOException e) {
					error = new HttpException(e.toString());
				}
				final String result = body;
				final HttpException failure = error;
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						if (failure == null)
							callBack.onSuccess(new ResponseInfo<T>((T) result));
						else
							callBack.onFailure(failure, failure.getMessage());
					}
				});
			}
		}.start();
	}
}
