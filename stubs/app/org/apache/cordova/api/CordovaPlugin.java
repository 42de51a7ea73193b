// Stand-in for Cordova 2's CordovaPlugin: the base of a plug-in a web page calls through exec().
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {

	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
