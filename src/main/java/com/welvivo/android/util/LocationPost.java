/*
 * A started service that posts the stored location once for a logged-in user whose stored type is
 * 1, then stops. It reads the id and coordinates from the loginInfo preferences, sends them as a
 * "postLocation" request through ThreadUtil, and stops itself when ThreadUtil's request messages
 * the handler it was given. If the checks fail, it stops at once.
 */
package com.welvivo.android.util;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.HashMap;

/**
 *@Description:上传配送员位置的服务(只对已登录的配送员上传loginInfo中的经纬度)
 */

public class LocationPost extends Service {
	public static Activity activity;

	//上传结束后停止服务
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends the service, whatever its what value, so a failed post also stops
			// it.
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		String lng = sp.getString("lng", "");
		String lat = sp.getString("lat", "");
		// Both coordinates must be non-empty; the empty default from getString means none was
		// stored. Any type other than 1 is never posted.
		if (sp.getBoolean("logined", false) && sp.getInt("type", 0) == 1 && lng.length() > 0 && lat.length() > 0) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// A missing id reads as 0 and is still encrypted and sent.
			hashMap.put("id", DesUtil.encrypt(sp.getInt("id", 0) + "", "YOUR_KEY"));
			hashMap.put("lng", lng);
			hashMap.put("lat", lat);
			new ThreadUtil(handler).doStartRequest(false, "postLocation", hashMap, null, false);
		} else {
			stopSelf();
		}
		// START_NOT_STICKY: a killed service is not restarted by the system; it runs again only
		// when started again.
		return START_NOT_STICKY;
	}
}
