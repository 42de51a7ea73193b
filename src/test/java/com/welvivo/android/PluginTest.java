/*
 * Checks PhoneGapPlugin's answer to the page: an empty action returns true and reports success,
 * while another action, here echo, returns false and reports an error with a message.
 */
package com.welvivo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvivo.android.base.PhoneGapPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;

public class PluginTest extends AppTestBase {
	@Test
	public void pluginAnswersItsOwnActionWithSuccess() throws Exception {
		CallbackContext page = new CallbackContext();
		// Both tests pass the same arguments, so only the action decides the outcome.
		assertTrue(new PhoneGapPlugin().execute("", new JSONArray("[\"hello\"]"), page));
		assertEquals("success", page.getStatus());
	}

	@Test
	public void otherActionsGetAnError() throws Exception {
		CallbackContext page = new CallbackContext();
		assertFalse(new PhoneGapPlugin().execute("echo", new JSONArray("[\"hello\"]"), page));
		assertEquals("error", page.getStatus());
		assertEquals("有错误", page.getMessage());
	}
}
