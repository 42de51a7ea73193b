/*
 * Builds a signed WeChat Pay request from fixed merchant constants and an order number, and passes
 * it to the WeChat app through its SDK. getInstance accepts amount, notify URL and description but
 * keeps only the context and order number. doPay then fills the request, signs it with the API key
 * and sends it.
 */
package com.welvivo.android.util;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

/**
 *@Description:微信支付工具类: 生成签名的支付请求并发给微信
 */

public class WxPayUtile {
	//商户信息(占位值)
	public static final String APP_ID = "YOUR_WX_APP_ID";
	public static final String PARTNER_ID = "YOUR_PARTNER_ID";
	public static final String API_KEY = "YOUR_API_KEY";

	private Context context;
	private String outTradeNo;

	private WxPayUtile(Context context, String outTradeNo) {
		this.context = context;
		this.outTradeNo = outTradeNo;
	}

	/**
	 * @param totalFen 金额(分)
	 * @param notifyUrl 支付结果通知地址
	 * @param body 商品描述
	 * @param outTradeNo 商户订单号
	 * 金额、通知地址和描述属于商户后台的统一下单, 支付请求只用订单号
	 */
	public static WxPayUtile getInstance(Context context, String totalFen, String notifyUrl, String body, String outTradeNo) {
		return new WxPayUtile(context, outTradeNo);
	}

	public void doPay() {
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.partnerId = PARTNER_ID;
		//预支付交易单号: 商户订单号
		req.prepayId = outTradeNo;
		req.packageValue = "Sign=WXPay";
		// The nonce is the MD5 hex of a random number from 0 to 9999.
		req.nonceStr = MD5.getMessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
		// Whole seconds since the epoch.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		//按参数名排序拼接后加上key, MD5后转大写
		String signStr = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + API_KEY;
		req.sign = MD5.getMessageDigest(signStr.getBytes()).toUpperCase();
		IWXAPI msgApi = WXAPIFactory.createWXAPI(context, APP_ID);
		// The app id is registered with WeChat before the request is sent.
		msgApi.registerApp(APP_ID);
		// Only a false return from sendReq is reported here; a true one means the request was
		// handed over.
		if (!msgApi.sendReq(req)) {
			Toast.makeText(context, "微信支付未完成", Toast.LENGTH_SHORT).show();
		}
	}
}
