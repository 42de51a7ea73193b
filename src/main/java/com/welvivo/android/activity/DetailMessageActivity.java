/*
 * Shows the "content" extra and, on creation, sends the "id" extra to "usermessageread" through
 * ThreadUtil to mark the message as read. The handler passed in is a plain Handler with no
 * handleMessage override, so the reply leaves the screen unchanged.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

/**
 * 消息详情，打开即标记为已读
 */
public class DetailMessageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_message);
		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", getIntent().getStringExtra("id"));
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "usermessageread", hashMap, this, false);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
}
