/*
 * Shows a paged history of the user's orders from the historyconsplace endpoint. onCreate loads
 * page 1, pull-to-refresh resets to page 1, and load-more advances page while hashNext holds. Each
 * request goes through ThreadUtil, and its reply lands in handler, which fills listItem, the list
 * shared with MyOrderHisAdapter. Back navigation returns to the main screen's tab 4 when the
 * screen was opened with IntentType "ResultBack".
 */
package com.welvivo.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.base.MyOrderHisAdapter;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrderHistory extends BaseActivity {

	private MyOrderHisAdapter adapter;
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Request parameters reused across calls; order rewrites all three keys each time.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	ThreadUtil threadUtil;
	boolean hashNext = true;
	int page = 1;

	BaseListView mlistView;
	ImageView back;
	private String IntentType="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
	    	 // A missing extras bundle throws, which is caught and leaves IntentType empty; an
	    	 // absent key makes it null.
	    	 IntentType   = getIntent().getExtras().getString("IntentType");
	     }catch(Exception ex){
	    	 ex.printStackTrace();
	     }
		setContentView(R.layout.my_orderhis_activity);
		
		back = (ImageView) findViewById(R.id.back);
		mlistView = (BaseListView) findViewById(R.id.mlistView);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		adapter = new MyOrderHisAdapter(this, listItem);
		mlistView.setAdapter(adapter);
		order();
		mlistView.setOnRefreshListener(new ThisOnRefreshListener());
	}

	@Override
	public void onBackPressed() {
		// The constant-first equals tolerates a null IntentType; on a match, MainActivity is
		// brought up on tab 4 with CLEAR_TOP, and this screen finishes in every case.
		if("ResultBack".equals(IntentType)){
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("tabHostValue",4);
			this.startActivity(intent);    
		}
		this.finish();
	}
	
	private void order() {
		threadUtil = new ThreadUtil(handler);
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		int type = sp.getInt("type", 0);
		// The stored user id is encrypted with DesUtil under a fixed key; type and page are sent
		// as decimal strings, and stored values default to 0.
		hashMap.put("id",DesUtil.encrypt(sp.getInt("id", 0) + "", "CHANGEME"));
		hashMap.put("type", type + "");
		hashMap.put("page", page + "");
		threadUtil.doStartRequest(false, "historyconsplace", hashMap,this, true);
	}

	private Handler handler = new Handler() { // 数据处理
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A first page replaces the rows; later pages append to them.
				if (page == 1) {
					listItem.clear();
				}
				JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				JSONArray jsonarray = JSONArray.parseArray(jsonObject.get("historyconsplace").toString());

				// Fewer than 10 entries marks the last page; a full page of 10 or more sets
				// hashNext back to true.
				if (jsonarray.size() < 10) { 
					hashNext = false;
				} else {
					hashNext = true;
				}
				
				for (int i = 0; i < jsonarray.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					String address = jsonarray.getJSONObject(i).getString("address");
					String cpdate = jsonarray.getJSONObject(i).getString("cpdate");
					String clientelename = jsonarray.getJSONObject(i).getString("clientelename");
					String payment = jsonarray.getJSONObject(i).getString("payment");
					String phone = jsonarray.getJSONObject(i).getString("phone");
					String price = jsonarray.getJSONObject(i).getString("price");
					String remark = jsonarray.getJSONObject(i).getString("remark");
					String winesum = jsonarray.getJSONObject(i).getString("winesum");
					// The whole order JSON object, not only its goods, is stored under the goods
					// key.
					JSONObject goods = jsonarray.getJSONObject(i);

					map.put("address", address);
					map.put("cpdate", cpdate);
					map.put("clientelename", clientelename);
					map.put("phone", phone);
					map.put("price", price);
					map.put("remark", remark);
					map.put("winesum", winesum);
					map.put("goods", goods);
					map.put("payment", payment);

					listItem.add(map);
				}
				adapter.notifyDataSetChanged();

				// loadComplete is deferred through an empty AsyncTask so it runs on the main
				// thread after this message is handled.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mlistView.loadComplete();
					};
				}.execute();

				break;

			case 2:
				// On code 2 a first-page request empties the list, while a later-page failure
				// keeps the rows already shown.
				if (page == 1) {
					MyOrderHistory.this.listItem.clear();
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			// Exceptions from restoring saved state are printed and swallowed so the screen still
			// opens.
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 订单刷新处理类 */
	public class ThisOnRefreshListener implements BaseListView.OnRefreshListener {

		/**
		 * 下拉刷新
		 */
		public void onRefresh() {

			// Refresh clears the end-of-data flag and reloads from page 1 when a network is
			// available.
			if (getNetworkStatus()) {
				hashNext = true;
				page = 1;
				order();
			} else {
				Toast.makeText(MyOrderHistory.this, "请检查网络状态",
						Toast.LENGTH_LONG).show();
			}
			// onRefreshComplete runs even when offline, so the pull header always resets.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mlistView.onRefreshComplete();
				};
			}.execute();
		}

		@Override
		public void onLoad() {
			if (getNetworkStatus()) {
				// Load-more asks for the next page only while the last reply was a full page.
				if (hashNext) {
					page++;
					order();
				} else {
					// The no-more toast appears only when more than 10 rows are listed, so a short
					// single page stays silent.
					if (listItem.size() > 10) {
						Toast.makeText(MyOrderHistory.this, "无更多订单",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(MyOrderHistory.this, "请检查网络状态",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

}
