/*
 * Forwards push custom messages to the home screen as a broadcast with HomeActivity's action, but
 * only while HomeActivity.isForeground is true; otherwise the message is dropped. The message text
 * goes under KEY_MESSAGE, and the extras string goes under KEY_EXTRAS only when it is not blank.
 * Other push actions are ignored.
 */
package com.welvivo.android.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.welvivo.android.activity.HomeActivity;

/**
 *@Description:接收推送的自定义消息, 首页在前台时转发给首页的MessageReceiver
 */

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && HomeActivity.isForeground) {
			Intent msgIntent = new Intent(HomeActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(HomeActivity.KEY_MESSAGE, bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (!ExampleUtil.isEmpty(extras)) {
				msgIntent.putExtra(HomeActivity.KEY_EXTRAS, extras);
			}
			context.sendBroadcast(msgIntent);
		}
	}
}
