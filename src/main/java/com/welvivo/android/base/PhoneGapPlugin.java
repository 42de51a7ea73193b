/*
 * Cordova plugin that answers a single action. When action equals ACTION_ it reports success and
 * returns true. Any other action gets an error callback and false, and an exception is printed and
 * its message passed to the error callback.
 */
package com.welvivo.android.base;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneGapPlugin extends CordovaPlugin {
	
	private final static String ACTION_ = "";   

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		try {
			if (action.equals(ACTION_)) {
			
				callbackContext.success("");
				result = true;
			}
			else {
				callbackContext.error("有错误");
			}
		} catch (Exception e) {
			System.err.println("异常：" + e.getMessage());
			callbackContext.error(e.getMessage());
		}
		return result;
	}
}
