/*
 * Final step of the flow: takes a new password twice, then either registers the account (type 0)
 * or changes the password (type 1). type comes from the extras set by Regist2Activity. On success
 * a new registration also stores the login in the "loginInfo" preferences. Both paths then open
 * UpdatePwdResultActivity with type and close this screen.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class RegistPswActivity extends BaseActivity {
	private ImageView goBack;
	private EditText passWord;
	private EditText rePassWord;
	private Button regist;
	
	private Intent intent;
	private String password;
	private String repassword;
	private ThreadUtil threadUtil;
	private int type;
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
	            case 1:
	            	JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
	            	// Only a new registration logs the user in locally, using the id from the
	            	// response and the username from the extras; commit writes before the next
	            	// screen opens.
	            	if (type == 0) {
	            		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
	                	SharedPreferences.Editor editor = sp.edit();
	    				editor.putInt("id", jsonObject.getIntValue("id"));
	    				editor.putString("username", getIntent().getExtras().getString("username"));
	    				editor.putInt("type", 0);
	    				editor.putBoolean("logined", true);
	    				editor.commit();
					}
	            	// The incoming intent is reused, so username and the forget/update flags carry
	            	// over.
	            	intent = getIntent();
					intent.setClass(RegistPswActivity.this, UpdatePwdResultActivity.class);
					intent.putExtra("type", type);
					startActivity(intent);
					// Finishing keeps Back from returning to a form that was already submitted.
					finish();
	            	break;
	            case 2:
	            	Toast.makeText(RegistPswActivity.this, msg.getData().getString("error").toString(), Toast.LENGTH_LONG).show();
	            	break;
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_psw_layout);
		goBack = (ImageView)findViewById(R.id.goBack);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		passWord = (EditText)findViewById(R.id.passWord);
		rePassWord = (EditText)findViewById(R.id.rePassWord);
		regist = (Button)findViewById(R.id.regist);
		
		if(getIntent().getBooleanExtra("forget", false) || getIntent().getBooleanExtra("update", false)) {
			regist.setText("提交");
		}
		
		// getInt gives 0 if the extra is missing, which selects registration.
		type = getIntent().getExtras().getInt("type");
		
		regist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(checkPassword()) {
					if(type == 1) {
						modPassword();
					}else {
						reg();
					}
				}
			}
		});
	}
	
	/**
	 * Checks run in order: empty password, empty confirmation, then mismatch; only the first
	 * failure is shown, and true means both are non-empty and equal.
	 */
	private boolean checkPassword() {
		boolean flag = false;
		password = passWord.getText().toString();
		repassword = rePassWord.getText().toString();
		if (!StringUtils.isNotEmpty(password)) {
			Toast.makeText(RegistPswActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
		}else if (!StringUtils.isNotEmpty(repassword)) {
			Toast.makeText(RegistPswActivity.this, "请确认密码", Toast.LENGTH_LONG).show();
		}else if (!password.equals(repassword)) {
			Toast.makeText(RegistPswActivity.this, "两次密码不一致", Toast.LENGTH_LONG).show();
		}else {
			flag = true;
		}
		return flag;
	}
	
	public void reg() {
		if(getNetworkStatus()) {
			threadUtil = new ThreadUtil(handler);
			hashMap.put("username", getIntent().getExtras().getString("username"));
			hashMap.put("password", password);
			// A new account is always registered with type 0.
			hashMap.put("type", "0");
			threadUtil.doStartRequest(false, "reg", hashMap, RegistPswActivity.this, true);
		}else {
			Toast.makeText(RegistPswActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
	}
	
	public void modPassword() {
		if(getNetworkStatus()) {
			threadUtil = new ThreadUtil(handler);
			hashMap.put("username", getIntent().getExtras().getString("username"));
			hashMap.put("newPassword", password);
			SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
			// Unlike the type field, this value is the one stored at login, 0 if none was saved.
			hashMap.put("type", String.valueOf(sp.getInt("type", 0)));
			threadUtil.doStartRequest(false, "modPassword", hashMap, RegistPswActivity.this, true);
		}else {
			Toast.makeText(RegistPswActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
	}

}
