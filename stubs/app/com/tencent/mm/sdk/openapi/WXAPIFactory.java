// Stand-in for the WeChat SDK's WXAPIFactory. Billing cannot be had: the IWXAPI it makes answers unpaid
// (sendReq returns false) unless a test has called setPaidForTest(true); the app never calls that setter.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static boolean paid;

	public static void setPaidForTest(boolean paid) {
		WXAPIFactory.paid = paid;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(PayReq req) {
				return paid;
			}
		};
	}
}
