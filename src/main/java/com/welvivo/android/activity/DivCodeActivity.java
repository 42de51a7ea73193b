/*
 * Collects a verification code for the order whose int id comes in the launching intent's extras,
 * then makes two chained requests through ThreadUtil. Tapping ok first checks that the field is
 * non-empty, then sends checkOrder with the id and the code. When that request's handler gets what
 * 1, it sends changeOrder with the id passed through DesUtil.encrypt and status 3. That second
 * handler shows a toast and finishes on what 1. A what of 2 from either request shows a failure
 * toast and leaves the screen open.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.android.R;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class DivCodeActivity extends Activity
{
	private EditText code;
	private String codeText;
	private TextView cancle;
	private TextView ok;
	
	private ThreadUtil threadUtil;
	/**
	 * Both requests share this map and it is never cleared, so the changeOrder request still
	 * carries the code entry put by checkOrder, and its encrypted id replaces the plain one.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.div_code);

		code = (EditText)findViewById(R.id.code);
		// The extras must be non-null; a missing id key reads as 0.
		id = getIntent().getExtras().getInt("id");
		
		cancle = (TextView)findViewById(R.id.cancle);
		cancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		ok = (TextView)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(checkEmpty())
				{
					checkOrder();
				}
			}
		});
	}

	private boolean checkEmpty()
	{
		boolean flag = false;
		// Stores the text in codeText as a side effect, and checkOrder then sends that value.
		codeText = code.getText().toString();
		if(StringUtils.isNotEmpty(codeText))
		{
			flag = true;
		}
		else
		{
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	private void checkOrder()
	{
		threadUtil = new ThreadUtil(handler);
		hashMap.put("id",id + "");
		hashMap.put("code", codeText);
		threadUtil.doStartRequest(false, "checkOrder", hashMap, this, true);
	}

	private void changeOrder()
	{
		// A fresh ThreadUtil bound to handlerChange, so this request's result goes to the second
		// handler and not back into handler, which would start changeOrder again.
		threadUtil = new ThreadUtil(handlerChange);
		hashMap.put("id",DesUtil.encrypt(id + "", "KEY_HERE"));
		hashMap.put("status", "3");
		threadUtil.doStartRequest(false, "changeOrder", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				changeOrder();
				break;
			case 2:
				Toast.makeText(DivCodeActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerChange = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				Toast.makeText(DivCodeActivity.this, "签收成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				Toast.makeText(DivCodeActivity.this, "签收失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
