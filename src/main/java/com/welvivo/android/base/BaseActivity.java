/*
 * Base activity that gives subclasses a connectivity check by asking the system
 * ConnectivityManager for the active network.
 */
package com.welvivo.android.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 大部分界面的基类
 */
public class BaseActivity extends Activity {

	/**
	 * 检查网络是否连接
	 * @return 有已连接的网络时为true
	 */
	public boolean getNetworkStatus() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline,
		// as does a network that exists but is not connected yet.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
