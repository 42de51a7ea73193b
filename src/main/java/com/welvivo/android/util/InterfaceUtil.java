/*
 * Sends form-encoded parameters by POST to a server interface and parses the reply as JSON. The
 * call blocks, so on Android it must run off the main thread. An IO error, a non-200 status, and a
 * reply that is unparsable or not a JSON object all return null, so callers cannot tell these
 * cases apart.
 */
package com.welvivo.android.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 *@Description:接口调用工具类(POST请求服务器接口, 返回JSON对象)
 */

public class InterfaceUtil {
	/** 服务器地址 */
	public static String serverUrl = "http://www.shop.example/";

	/**
	 * 调用服务器接口
	 * @param flag true: 广告接口 interface/ad?methodName; false: interface/methodName
	 * @param params 表单参数
	 * @param methodName 接口名
	 * @return 服务器返回的JSON对象, 失败时为null
	 */
	public static JSONObject remoteImpCall(boolean flag, HashMap<String, String> params, String methodName) {
		// With methodName "list", flag true gives serverUrl + "interface/ad?list", and false gives
		// serverUrl + "interface/list".
		String url = serverUrl + (flag ? "interface/ad?" : "interface/") + methodName;
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					// Null values are sent as empty. Keys and values are URL-encoded in UTF-8,
					// e.g. "x y" becomes "x+y". HashMap order is undefined, so the order of the
					// parameters can vary. Null or empty params still send a POST with an empty
					// body.
					String value = entry.getValue() == null ? "" : entry.getValue();
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length is the UTF-8 byte count, not the character count, so multi-byte
			// characters are measured correctly.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			// The whole body is collected before decoding, so a multi-byte UTF-8 character split
			// across two 4096-byte reads still decodes correctly.
			while ((len = in.read(b)) != -1) {
				buf.write(b, 0, len);
			}
			in.close();
			Object result = JSON.parse(buf.toString("UTF-8"));
			// A reply that is a JSON array or a bare value gives null.
			return result instanceof JSONObject ? (JSONObject) result : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
