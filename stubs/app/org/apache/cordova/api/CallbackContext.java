// Stand-in for Cordova 2's CallbackContext: the answer a plug-in sends back to the page; the stand-in
// records it (status "success" or "error" and the message) for the host to read.
package org.apache.cordova.api;

public class CallbackContext {

	private String status;
	private String message;

	public void success(String message) {
		status = "success";
		this.message = message;
	}

	public void error(String message) {
		status = "error";
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
