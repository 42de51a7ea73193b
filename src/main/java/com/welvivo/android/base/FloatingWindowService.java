/*
 * Keeps a full-width overlay window of incoming order notices on screen for users whose stored
 * login type is 1. Each start intent adds a row at the top of a list shared with JpushAdapter and
 * grows the window by 100 pixels. A worker thread then waits 45 seconds and posts the row's id to
 * the handler, which drops that row. Tapping a row calls back into onDelete, which removes it by
 * position. colorIndex counts rows and drives both the height and the row colour, so every add and
 * remove must keep it in step with the list.
 */
package com.welvivo.android.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class FloatingWindowService extends Service implements OnDeleteListioner{
	/**
	 * Static, so the window manager and layout parameters are shared by every instance of the
	 * service.
	 */
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	private LinearLayout linearLayout;
	long firstClick = 0;
	long lastClick = 0;
	int screeWidth = 0;
	int screeHeight = 0;
	private JpushAdapter adapter;
	private int colorIndex;
	private LayoutInflater mLayoutInflater;
	private ListView listView;
	TimerTask task;
	private ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();
	/**
	 * Set after onCreate; onStart checks it together with adapter to decide whether the window
	 * still needs building.
	 */
	boolean flag = false;
	/**
	 * Runs 45 seconds after an order arrives: removes the row with that id and removes the whole
	 * window once no row remains.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String id = msg.getData().getString("id");
				// The loop stops at the first match, so at most one row is removed per message.
				for (int i = 0; i <listItem.size(); i++) {
					if (id!=null&&id.equals(listItem.get(i).get("id"))) {
						try {
							listItem.remove(listItem.get(i));
							adapter.notifyDataSetChanged();
							// Keeps the row count and window height in step, as onDelete does.
							colorIndex --;
							params.height = 100*colorIndex;
							wm.updateViewLayout(linearLayout, params);
							break;
						} catch (Exception e) {
						}
					}
				}
				// Once the list is empty the overlay is detached; the next start then updates a
				// detached view, which throws and takes the rebuild path in onStart.
				if (listItem.isEmpty()) {
					try {
						wm.removeView(linearLayout);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		initView();
		flag = true;
	}
	private void initView(){
		SharedPreferences sp = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		int type = sp.getInt("type", 2);
		// Only login type 1 gets the overlay; any other type leaves params, wm and adapter unset.
		if (type==1) {
			params = new WindowManager.LayoutParams();
			wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			screeWidth = wm.getDefaultDisplay().getWidth();
			screeHeight = wm.getDefaultDisplay().getHeight();
			//悬浮窗类型
			params.type = WindowManager.LayoutParams.TYPE_PHONE;  
			//设置图片格式，效果为背景透明  
			params.format = PixelFormat.RGBA_8888;  
			//设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）  
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.x = 0;  
			// A negative y moves the window up from its default centred position; addParams later
			// sets it to -screeHeight/2.
			params.y = -screeHeight/2+160;	
			params.width = screeWidth;
			mLayoutInflater = LayoutInflater.from(this);
			linearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.jpush_activity, null);
			listView = (ListView) linearLayout.findViewById(R.id.jpushlistView);
			//生成适配器的实例
			adapter = new JpushAdapter(this, 
					listItem);
			adapter.setOnDeleteListioner(this);
			//为ListView添加适配器
			listView.setAdapter(adapter);
			wm.addView(linearLayout, params);
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The view is built here when onCreate did not run first, or ran while the stored login
		// type was not 1.
		if (!flag || adapter == null) {
			initView();
		}
		SharedPreferences sp = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		int type = sp.getInt("type", 2);
		if (type==1) {
			// The row is added before the window update, so the new height takes effect in the
			// same call.
			JSONObject jsonObj = addParams(intent);
			try {
				if (wm==null) {
					wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				}
				wm.updateViewLayout(linearLayout, params);
			} catch (Exception e) {
				e.printStackTrace();
				// If the update fails, the view is rebuilt, rows are cleared and this notice is
				// added again, so only the newest notice remains.
				initView();
				listItem.clear();
				jsonObj = addParams(intent);
				wm.updateViewLayout(linearLayout, params);
			}finally{
				// Runs on both paths; the timer carries the notice's id, and a notice whose json
				// had no id posts null, which the handler never matches.
				TimeThread timeThread = new TimeThread(handler,jsonObj.getString("id"));
				Thread thread = new Thread(timeThread);
				thread.start();
			}
		}
	}
	private JSONObject addParams(Intent intent){
		// Example: with two rows showing, the third notice makes colorIndex 3, height 300 and
		// colour 3; a fourth gives colour 0.
		colorIndex ++;
		params.height = 100*colorIndex;	
		params.y = -screeHeight/2;
		HashMap<String, Object> hashMap2 = new HashMap<String, Object>();
		hashMap2.put("color", colorIndex%4);
		hashMap2.put("title", intent.getExtras().getString("title"));
		String jsonStr = intent.getExtras().getString("json");
		JSONObject jsonObj = JSONObject.parseObject(jsonStr);
		if (! jsonObj.isEmpty()) {
			hashMap2.put("detail", jsonObj.getString("detail"));
			hashMap2.put("id",jsonObj.getString("id"));
		}
		// New rows go to index 0, so the newest notice is on top and earlier rows shift down by
		// one position.
		listItem.add(0,hashMap2);
		adapter.notifyDataSetChanged();
		return jsonObj;
	}
	@Override
	public void onDelete(String id) {
			// id here is a list position in text form, as JpushAdapter sends it, not the order id;
			// remove(int) removes by index.
			listItem.remove(Integer.parseInt(id));
			adapter.notifyDataSetChanged();
			colorIndex --;
			params.height = 100*colorIndex;
			wm.updateViewLayout(linearLayout, params);
	}
	@Override
	public void onDestroy() {
		// The view may already be detached after the handler emptied the list, so removal is
		// guarded.
		if (linearLayout != null && linearLayout.isAttachedToWindow()) {
			wm.removeView(linearLayout);
		}
		super.onDestroy();
	}

	class TimeThread implements Runnable{
		private Handler handler;
		private String id;
		public TimeThread(Handler handler,String id) {
			super();
			this.handler = handler;
			this.id = id;
		}

		@Override
		public void run() {
			// The message is obtained first and sent after the wait; an interrupt ends the wait
			// early and the message is still sent.
			Message message = handler.obtainMessage();
			try {
				Thread.sleep(45000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Bundle bundle = new Bundle();
			//存储需要处理的数据
			bundle.putString("id", id);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
}
