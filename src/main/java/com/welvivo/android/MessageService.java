/*
 * Runs one poll for each start command. If the user is logged in, a background thread asks
 * "usermessagelist" for page 1 with a page size of 1, which is the newest message, and passes it
 * to showNotification. The thread then stops the service with that start's id. showNotification
 * posts only for a message marked unread whose id differs from the one stored in the "messageInfo"
 * preferences, so later polls that see the same message stay silent. Tapping the notification
 * opens MessageActivity.
 */
package com.welvivo.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.activity.MessageActivity;
import com.welvivo.android.bean.Message;
import com.welvivo.android.util.InterfaceUtil;

import java.util.HashMap;
import java.util.List;

/**
 *@Description:轮询服务: 查询最新消息, 未读且没有提醒过时发通知, 点击通知打开消息列表
 */

public class MessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final SharedPreferences sp = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		if (!sp.getBoolean("logined", false)) {
			// stopSelf(startId) stops the service only if no newer start command has arrived, so a
			// later poll that is still running is not cut off.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// If no id is stored, userId is sent as "0".
				hashMap.put("userId", sp.getInt("id", 0) + "");
				hashMap.put("pageNum", "1");
				hashMap.put("pageSize", "1");
				JSONObject jsonObject = InterfaceUtil.remoteImpCall(false, hashMap, "usermessagelist");
				// A null reply, or one without a "data" array, posts nothing, but the service is
				// still stopped below.
				if (jsonObject != null && jsonObject.getJSONArray("data") != null) {
					List<Message> list = JSON.parseArray(jsonObject.getJSONArray("data").toJSONString(), Message.class);
					if (!list.isEmpty()) {
						showNotification(list.get(0));
					}
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	//最新消息未读且没有提醒过时发通知, 记住已提醒的消息id
	private void showNotification(Message message) {
		SharedPreferences notified = getSharedPreferences("messageInfo", Context.MODE_PRIVATE);
		String id = message.getId() + "";
		// Only the exact value "N" counts as unread, so any other value, including null, returns.
		// A message whose id equals the stored notifiedId also returns, which gives one
		// notification per message.
		if (!"N".equals(message.getIsRead()) || id.equals(notified.getString("notifiedId", null))) {
			return;
		}
		// The id is committed synchronously before the notification is posted, so a poll that
		// starts right after this already sees it as notified.
		notified.edit().putString("notifiedId", id).commit();
		Intent intent = new Intent(this, MessageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras instead of creating a new one each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("您有一条新消息")
				.setContentText(message.getMsgTitle())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		manager.notify(1, notification);
	}
}
