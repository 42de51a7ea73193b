// Host-side example doing Cordova's part: calls PhoneGapPlugin.execute as a page's exec() would, once with the
// plug-in's own action ("") and once with another, and prints what each callback got. Runs on the plain JVM.
package com.welvivo.android.host;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;

import com.welvivo.android.base.PhoneGapPlugin;

public class CordovaExample {

	public static void main(String[] args) throws Exception {
		String[] actions = { "", "echo" };
		for (String action : actions) {
			CallbackContext ctx = new CallbackContext();
			boolean handled = new PhoneGapPlugin().execute(action, new JSONArray("[\"hello\"]"), ctx);
			System.out.println("exec(\"" + action + "\") -> " + handled + ", callback " + ctx.getStatus() + ": \""
					+ ctx.getMessage() + "\"");
		}
	}
}
