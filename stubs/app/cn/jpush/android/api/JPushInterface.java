// Stand-in for JPush's JPushInterface: no push service can be had, so the state lives in static fields and
// deliver() stands for the service handing a pushed custom message to the app's receiver.
package cn.jpush.android.api;

import java.util.Set;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class JPushInterface {

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

	private static boolean started;
	private static String alias;
	private static Set<String> tags;

	public static void init(Context context) {
		started = true;
	}

	// The push is never stopped: nothing calls stopPush.
	public static boolean isPushStopped(Context context) {
		return false;
	}

	public static void resumePush(Context context) {
		started = true;
	}

	// null leaves that one as it was.
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		if (alias != null)
			JPushInterface.alias = alias;
		if (tags != null)
			JPushInterface.tags = tags;
	}

	// The push service's part: a custom message reaches the app's receiver (only once the push is started).
	public static void deliver(Context context, String message, String extras) {
		if (!started)
			return;
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.setComponent(new ComponentName(context.getPackageName(), "com.welvivo.android.jpush.MyReceiver"));
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_EXTRA, extras);
		context.sendBroadcast(intent);
	}
}
