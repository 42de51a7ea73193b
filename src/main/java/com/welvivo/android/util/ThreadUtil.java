/*
 * Runs one remote call off the main thread and reports it to a Handler. doStartRequest stores the
 * call arguments, can show a progress dialog, then starts the thread. run() calls
 * InterfaceUtil.remoteImpCall and sends exactly one message: what 1 with the result under
 * "jsonObject", or what 2 with an "error" text when the result is null or the call throws. After
 * sending, it dismisses the dialog if one was shown.
 */
package com.welvivo.android.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.base.CustomProgressDialog;

import java.util.HashMap;

/**
 *@Description:多线程工具类
 */

public class ThreadUtil extends Thread {
	private Handler handler;
	private boolean flag;
	private String methodName;
	private HashMap<String, String> hashMap;
	private CustomProgressDialog progressDialog = null;
	
	public ThreadUtil(Handler handler) {
		this.handler = handler;
	}
	/**
	 * 多线程下请求数据(具体的执行方法)
	 * @param flag
	 * @param methodName
	 * @param hashMap
	 * @param activity
	 * @param showProgressDialog
	 */
	public void doStartRequest(boolean flag, String methodName, HashMap<String, String> hashMap,
			Context activity, boolean showProgressDialog) {
		this.flag = flag;
		this.methodName = methodName;
		this.hashMap = hashMap;
		if(showProgressDialog == true) {
			progressDialog = CustomProgressDialog.createDialog(activity);
			progressDialog.show();
		}
		// A Thread can be started only once, so a second doStartRequest on the same instance
		// throws IllegalThreadStateException; each request needs a new ThreadUtil.
		this.start();
	}
	//在子线程中请求数据，结果通过handler发回
	@Override
	public void run() {
		super.run();
		Message message = handler.obtainMessage();
		Bundle b = new Bundle();
		try {
			JSONObject jsonObject = InterfaceUtil.remoteImpCall(flag, hashMap, methodName);
			message.what = 1;
			if(jsonObject != null) {
				b.putSerializable("jsonObject", jsonObject);
			} else {
				message.what = 2;
				
				b.putString("error", "系统繁忙，请稍后再试");
			}
		} catch (Exception e) {
			message.what = 2;
			
			b.putString("error", "系统繁忙，请稍后再试");
		}
		message.setData(b);
		handler.sendMessage(message);
		//关闭进度对话框
		if(progressDialog != null && !progressDialog.equals("")) {
			progressDialog.dismiss();
		}
	}
}
