/*
 * Second step of the sign-up and password-reset flow: checks the SMS verification code against the
 * code the server returned, and lets the user ask for a new code after a 60-second countdown. The
 * expected code arrives in the "code" extra and is replaced whenever handlerMsg gets a fresh one,
 * so messageCheck always compares against the latest issued code. A Timer thread decrements the
 * shared time counter each second and posts text to mHandler; when it reaches zero, handleButton
 * re-enables the resend button. On a match the same intent, with its extras, goes on to
 * RegistPswActivity together with type.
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class Regist2Activity extends BaseActivity {
	private ImageView goBack;
	private EditText code;
	private Button comfirm;
	private Button reGetMessage;
	private TextView title;
	
	private Intent intent;
	private String codeText;
	private ThreadUtil threadUtil;
	private TimerTask task;
	private TextView btn_floatView;  
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	private int time = 60;	
	Timer timer = new Timer();	
	private int type = 0;
	private String str_code="";
	
	/**
	 * what 1 means the new code was sent; what 2 carries an "error" string to show.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerMsg = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
	            case 1:
	            	Toast.makeText(Regist2Activity.this, "短信已发送", Toast.LENGTH_LONG).show();
	            	JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
	            	// Overwrites the code from the intent, so a code from an earlier SMS no longer
	            	// matches.
	            	str_code = jsonObject.getString("code");
	            	break;
	            case 2:
	        		Toast.makeText(Regist2Activity.this, msg.getData().getString("error").toString(), Toast.LENGTH_LONG).show();
	            	break;
            }
        }
    };
    
    /**
     * Receives countdown text posted from the Timer thread, so the TextView is updated on the main
     * thread.
     */
    Handler mHandler = new Handler(){  
        public void handleMessage(android.os.Message message) {  
            btn_floatView.setText((String)message.obj); 
        }  
    };
    
    /**
     * Re-enables the resend button on the main thread; messages come from ButtonThread.
     */
    Handler handleButton = new Handler(){
    	public void handleMessage(android.os.Message message) {
    		//说明可以发送短信了
    		reGetMessage.setEnabled(true);
    		//这个设定的是字体颜色
    		reGetMessage.setTextColor(getResources().getColor(R.color.jld_red));
    	};
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist2_layout);
		// Initial expected code, put into the extras by RegistActivity.
		str_code = getIntent().getExtras().getString("code");
		goBack = (ImageView)findViewById(R.id.goBack);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// type 1 marks a password reset (forgot or update) and 0 a new registration; it is sent
		// with each resend request and passed on to the password screen.
		if(getIntent().getBooleanExtra("forget", false)) {
			title = (TextView) findViewById(R.id.title);
			title.setText("找回密码");
			type = 1;
		}else if(getIntent().getBooleanExtra("update", false)) {
			title = (TextView)findViewById(R.id.title);
			title.setText("修改密码");
			type = 1;
		}
		
		code = (EditText)findViewById(R.id.code);
		comfirm = (Button)findViewById(R.id.comfirm);
		comfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// messageCheck relies on checkCode having filled codeText.
				if(checkCode()) {
					messageCheck();
				}
			}
		});
		reGetMessage = (Button)findViewById(R.id.reGetMessage);
		reGetMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getMessage();
				// Restarting at 60 makes the running task show 59 on its next tick; the button
				// stays disabled until the count reaches zero again.
				time = 60;
                arg0.setEnabled(false);
                //这个地方设定的是颜色
                ((TextView)arg0).setTextColor(getResources().getColor(R.color.my_gray));
			}
		});
		
		btn_floatView = (TextView)this.findViewById(R.id.btn_floatView);
		// Runs on the Timer thread; e.g. with time 60, the first tick posts "59 seconds" text, and
		// once time reaches 0, intToString posts the "can request again" text.
		task = new TimerTask() {  
	        @Override  
	        public void run() {  
	        	//利用Handler更新UI
	            //发送信息，该信息随后会被mHandler获取  
	            mHandler.sendMessage(mHandler.obtainMessage(0, intToString(--time)));
	        }  
	    };
	    // Zero delay, so the countdown starts as the screen opens, even before any resend.
	    timer.scheduleAtFixedRate(task, 0, 1000);
	}
	
	public void getMessage() {
		if(getNetworkStatus()) {
			threadUtil = new ThreadUtil(handlerMsg);
			// The phone number comes from the extras passed in by RegistActivity.
			hashMap.put("username", getIntent().getExtras().getString("username"));
			hashMap.put("type", String.valueOf(type));
			threadUtil.doStartRequest(false, "getMessage", hashMap, Regist2Activity.this, true);
		}else {
			Toast.makeText(Regist2Activity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
	}
	
	private String intToString(int time) {
		String s = "";
		// time keeps decreasing below zero, so every tick after the countdown ends repeats this
		// branch until a click resets it to 60.
		if(time <= 0) {
			Thread mThread = new Thread(new ButtonThread(handleButton));
	        mThread.start();
	    	s = "您现在可以重新请求";
		}else {
			s = "您可以在"+time+"秒后重新请求";
		}
		return s;
	}
	
	private boolean checkCode() {
		boolean flag = true;
		codeText = code.getText().toString();
		// Null or "" counts as empty; whitespace does not.
		if (!StringUtils.isNotEmpty(codeText)) {
			Toast.makeText(Regist2Activity.this, "请输入验证码", Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}
	
	//多线程
	class ButtonThread implements Runnable{
    	private Handler handle;
    	public ButtonThread(Handler handle){
    		this.handle = handle;
    	}
    	@Override
		public void run() {
    		Message message = handle.obtainMessage();
    		handle.sendMessage(message);
    	}
    }
	
	public void messageCheck() {
		// A null codeText here would throw, which is why the confirm click calls checkCode first.
		if (codeText.equals(str_code)) {
			// Reusing the incoming intent keeps username and the forget/update flags; type is
			// merged back into it.
			intent = getIntent();
			Bundle bundle = intent.getExtras();
			bundle.putInt("type", type);
			intent.setClass(Regist2Activity.this, RegistPswActivity.class).putExtras(bundle);
			startActivity(intent);
		}else {
			Toast.makeText(Regist2Activity.this, "验证码错误", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the task so it no longer posts to the handlers after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

}
