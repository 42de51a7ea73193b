/*
 * The "Me" tab. Each onResume checks the "logined" flag and swaps in either the login form or the
 * personal center layout. A receiver registered in onCreate for the "send" action turns a point
 * view on or off and forwards the change to listener. pointOpen keeps that state across layout
 * swaps. login posts the credentials to "login"; on success the reply's user fields are saved to
 * loginInfo and the center is shown. Exit clears loginInfo and shows the form again.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 我的：未登录时显示登录表单，登录后显示个人中心
 */
public class MyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Callback for the point state: the receiver calls openPoint when the status is "open" and
	 * closePoint otherwise.
	 */
	public interface ChangeListener {
		void closePoint();
		void openPoint();
	}

	/**
	 * Set through setListener and may be null, so the receiver checks it before each call.
	 */
	private ChangeListener listener;
	private View point;
	/**
	 * Kept in a field because showMy recreates the point view and must restore its visibility.
	 */
	private boolean pointOpen = false;
	private EditText username, password;
	private RadioButton send;
	private HashMap<String, String> hashMap = new HashMap<String, String>();

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any status other than "open", including a missing extra, closes the point.
			if ("open".equals(intent.getStringExtra("status"))) {
				openPoint();
				if (listener != null) {
					listener.openPoint();
				}
			} else {
				closePoint();
				if (listener != null) {
					listener.closePoint();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once here and unregistered in onDestroy, so it stays active while the
		// activity is in the background.
		registerReceiver(receiver, new IntentFilter("send"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// Checked on every resume, so returning from another screen shows the layout that matches
		// the current login state.
		if (sp.getBoolean("logined", false)) {
			showMy();
		} else {
			showLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void openPoint() {
		pointOpen = true;
		if (point != null) {
			point.setVisibility(View.VISIBLE);
		}
	}

	public void closePoint() {
		pointOpen = false;
		if (point != null) {
			point.setVisibility(View.GONE);
		}
	}

	/** 登录表单 */
	private void showLogin() {
		setContentView(R.layout.login_layout);
		// The login layout has no point view, so openPoint and closePoint then update only the
		// flag.
		point = null;
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		send = (RadioButton) findViewById(R.id.send);
		((Button) findViewById(R.id.login)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.regist).setOnClickListener(this);
		findViewById(R.id.forget).setOnClickListener(this);
	}

	/** 个人中心 */
	private void showMy() {
		setContentView(R.layout.my_activity);
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		((TextView) findViewById(R.id.userInfo)).setText(sp.getString("username", ""));
		point = findViewById(R.id.point);
		point.setVisibility(pointOpen ? View.VISIBLE : View.GONE);
		// The delivery row is shown only for a user whose stored type is 1.
		findViewById(R.id.psLine).setVisibility(sp.getInt("type", 0) == 1 ? View.VISIBLE : View.GONE);
		// Every id here must exist in my_activity; a missing one makes findViewById return null
		// and the listener call throw.
		int[] lines = {R.id.line_info, R.id.line_order, R.id.line_orderhis, R.id.line_favourable,
				R.id.line_address, R.id.line_message, R.id.line_pass, R.id.line_exit,
				R.id.line_qdlist, R.id.paisong, R.id.line_orderlist};
		for (int id : lines) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private void login() {
		String usernameText = username.getText().toString();
		String passwordText = password.getText().toString();
		if (StringUtils.isEmpty(usernameText) || StringUtils.isEmpty(passwordText)) {
			Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		hashMap.put("username", usernameText);
		hashMap.put("password", passwordText);
		// The "send" radio button selects type "1", otherwise "0". After login, the type from the
		// reply is stored and controls psLine.
		hashMap.put("type", send.isChecked() ? "1" : "0");
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "login", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				SharedPreferences.Editor editor = getSharedPreferences("loginInfo", MODE_PRIVATE).edit();
				// All fields, including logined, are written in one commit, so onResume never sees
				// logined set without the id.
				editor.putInt("id", jsonObject.getIntValue("id"));
				editor.putString("username", jsonObject.getString("username"));
				editor.putInt("type", jsonObject.getIntValue("type"));
				editor.putString("realname", jsonObject.getString("realname"));
				editor.putString("storageID", jsonObject.getString("storageID"));
				editor.putBoolean("logined", true);
				editor.commit();
				Toast.makeText(MyActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				showMy();
				break;
			case 2:
				Toast.makeText(MyActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * The title extra is added only when it is non-null. MyOrderActivity is opened with three
	 * different titles, or with none.
	 */
	private void start(Class<?> cls, String title) {
		Intent intent = new Intent(this, cls);
		if (title != null) {
			intent.putExtra("title", title);
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// regist and forget exist only in the login layout; the other ids exist only in the center
		// layout.
		switch (v.getId()) {
		case R.id.regist:
			start(RegistActivity.class, null);
			break;
		case R.id.forget:
			start(ModifyPassActivity.class, null);
			break;
		case R.id.line_info:
			start(MyInfoActivity.class, null);
			break;
		case R.id.line_order:
			start(MyOrderActivity.class, null);
			break;
		case R.id.line_orderhis:
			start(MyOrderHistory.class, null);
			break;
		case R.id.line_favourable:
			start(MyCouponActivity.class, null);
			break;
		case R.id.line_address:
			start(MyAddressActivity.class, null);
			break;
		case R.id.line_message:
			start(MessageActivity.class, null);
			break;
		case R.id.line_pass:
			start(ModifyPassActivity.class, null);
			break;
		case R.id.line_qdlist:
			start(MyOrderActivity.class, "抢单列表");
			break;
		case R.id.paisong:
			start(MyOrderActivity.class, "派送中的订单");
			break;
		case R.id.line_orderlist:
			start(MyOrderActivity.class, "已抢订单");
			break;
		case R.id.line_exit:
			// clear() removes every key, including id and logined, so the next onResume also shows
			// the login form.
			getSharedPreferences("loginInfo", MODE_PRIVATE).edit().clear().commit();
			showLogin();
			break;
		}
	}
}
