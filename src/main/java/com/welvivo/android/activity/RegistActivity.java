/*
 * First step of registration or password reset: takes a phone number, asks the server for an SMS
 * code and, on success, opens Regist2Activity with the number and the returned code. type is 0 for
 * registration and 1 when the intent carries a forget or update flag. It is sent with the request
 * and decides which error text a failure shows.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class RegistActivity extends BaseActivity {
	private ImageView goBack;
	private EditText username;
	private Button comfirm;
	private TextView title;
	private TextView tip;
	
	private Intent intent = new Intent();
	private String usernameText;
	private ThreadUtil threadUtil;
	
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	private int type = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
	            case 1:
	            	JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
	            	// Status 2 is shown as the number already existing, and the flow stops here.
	            	if (jsonObject.getInteger("status") == 2) {
						Toast.makeText(RegistActivity.this, "手机号已经存在", Toast.LENGTH_LONG).show();
					}else {
						// The incoming intent is reused so its forget/update flags reach
						// Regist2Activity, which reads them to set its own title and type.
						intent = getIntent();
		            	Bundle bundle = new Bundle();
		            	bundle.putString("username", usernameText);
		            	// This code becomes Regist2Activity's expected code.
		            	bundle.putString("code", jsonObject.getString("code"));
						intent.setClass(RegistActivity.this, Regist2Activity.class).putExtras(bundle);
		            	startActivity(intent);
					}
	            	break;
	            case 2:
	            	// The same failure reads as "already registered" during sign-up but as "not
	            	// registered yet" during a reset.
	            	if(type == 0) {
	            		Toast.makeText(RegistActivity.this, "请勿重复注册！", Toast.LENGTH_LONG).show();
	            	}else {
	            		Toast.makeText(RegistActivity.this, "您还没有注册！", Toast.LENGTH_LONG).show();
	            	}
	            	break;
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout);
		goBack = (ImageView)findViewById(R.id.goBack);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		title = (TextView)findViewById(R.id.title);
		tip = (TextView)findViewById(R.id.tip);
		
		// Both flags lead to the same reset mode; with neither, type stays 0.
		if(getIntent().getBooleanExtra("forget", false)) {
			title.setText("找回密码");
			type = 1;
			tip.setText("1、输入您注册时留下的手机号");
		}else if(getIntent().getBooleanExtra("update", false)) {
			title.setText("修改密码");
			type = 1;
			tip.setText("1、输入您注册时留下的手机号");
		}
		
		username = (EditText)findViewById(R.id.username);
		comfirm = (Button)findViewById(R.id.comfirm);
		comfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(checkUsername()) {
					getMessage();
				}
			}
		});
	}
	
	/**
	 * Stores the number in usernameText, which getMessage and the success handler both read.
	 */
	private boolean checkUsername() {
		boolean flag = true;
		usernameText = username.getText().toString();
		if (!StringUtils.isNotEmpty(usernameText)) {
			Toast.makeText(RegistActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
			flag = false;
		} 
		return flag;
	}
	
	public void getMessage() {
		if(getNetworkStatus()) {
			threadUtil = new ThreadUtil(handler);
			// The map is a field, so each request overwrites the same two keys.
			hashMap.put("username", usernameText);
			hashMap.put("type", String.valueOf(type));
			threadUtil.doStartRequest(false, "getMessage", hashMap, RegistActivity.this, true);
		}else {
			Toast.makeText(RegistActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
	}
	
}
