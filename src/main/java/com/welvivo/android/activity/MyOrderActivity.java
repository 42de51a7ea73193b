/*
 * Shows a paginated list of orders and picks the server call that fills it from the "title" extra.
 * With no title it loads the user's full order list, or the driver variant when the stored type is
 * non-zero. The grab-list title loads robOrderList, and the in-delivery and grabbed titles load
 * userSending. onResume, pull-to-refresh, load-more and the adapter's onDelete callback each set
 * or advance page and send a request through ThreadUtil, whose reply arrives in handler. handler
 * turns the returned JSON array into row maps in listItem, which the adapter shares, then starts
 * image loading that reports back through handlerImg.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.MyOrderAdapter;
import com.welvivo.android.base.OnDeleteListioner;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ImgLoadThread;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全部的订单同类型的页面
 * */
public class MyOrderActivity extends BaseActivity implements OnDeleteListioner {

	private BaseListView listView;
	private Intent intent = new Intent();
	private MyOrderAdapter adapter;
	private ThreadUtil threadUtil;
	/**
	 * Request parameters reused by every call; keys put by one request (page, storageID, id, type)
	 * stay in the map and are sent again by later requests.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * One-based page number sent to the server: reset to 1 on resume and refresh, incremented by
	 * load-more, and decremented when handler receives a failure reply.
	 */
	private int page = 1;
	/**
	 * Whether another page may exist; cleared when a reply holds fewer than 10 orders.
	 */
	private boolean hashNext = true;
	/**
	 * Backing list shared with MyOrderAdapter, so it is changed only on the main thread and
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private ImageView back;
	/**
	 * Null selects the full order list; a non-null value triggers a request in onResume only if it
	 * matches one of the three titles tested there.
	 */
	private String titleText; // 判断此页面是否是其它页面跳转过来的
	private TextView title;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (BaseListView) findViewById(R.id.listView);
		adapter = new MyOrderAdapter(this, listItem);
		listView.setAdapter(adapter);
		adapter.setOnDeleteListioner(this);
		listView.setOnRefreshListener(new ThisOnRefreshListener()); // 刷新监听

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Bundle bundle = new Bundle();
				// The clicked row view's tag is cast to Integer as the order id, so the adapter
				// must tag each row that way; the current title is forwarded with it.
				bundle.putInt("id", (Integer)arg1.getTag());
				bundle.putString("title", titleText);
				intent.setClass(MyOrderActivity.this, MyOrderDetailActivity.class).putExtras(bundle);
				startActivity(intent);

			}
		});

		title = (TextView) findViewById(R.id.title);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Exceptions from restoring saved state are printed and swallowed so a failed restore does
		// not crash the screen.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// 回到此页面时从第一页重新加载
		page = 1;
		hashNext = true;
		// The title is reread on each resume; the null default keeps titleText null when the extra
		// is absent.
		if (getIntent().getExtras() != null) {
			titleText = getIntent().getExtras().getString("title", null);
		}

		if (titleText != null) { // 说明不是总订单 而是抢单进过来或者是送货页面进来的

			title.setText(titleText);
			// Titles are compared as exact strings; any other non-null title sets the header but
			// sends no request.
			if (titleText.equals("抢单列表")) {
				robOrderList();
			} else if (titleText.equals("派送中的订单") || titleText.equals("已抢订单")) {
				userSending();
			}
		} else {
			order();
		}

	}

	/** 抢单执行 */
	private void robOrderList() {
		threadUtil = new ThreadUtil(handler);
		// Page is sent as a decimal string; storageID comes from the loginInfo preferences and is
		// empty if never saved.
		hashMap.put("page", page + "");
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		sp.getString("storageID", "");
		hashMap.put("storageID", sp.getString("storageID", ""));
		threadUtil.doStartRequest(false, "robOrderList", hashMap, this, true);
	}

	/** 派送中的订单和已抢订单执行 */
	private void userSending() {
		threadUtil = new ThreadUtil(handler);
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// The stored user id, 0 if absent, is encrypted with DesUtil under a fixed key; no page is
		// put here, so any page entry already in hashMap is sent unchanged.
		hashMap.put("id", DesUtil.encrypt(sp.getInt("id", 0) + "", "CHANGEME"));
		hashMap.put("type", sp.getInt("type", 0) + "");
		threadUtil.doStartRequest(false, "userSending", hashMap, this, true);
	}

	/*** 获取总订单信息 */
	private void order() {
		threadUtil = new ThreadUtil(handler);
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		hashMap.put("id", DesUtil.encrypt(sp.getInt("id", 0) + "", "CHANGEME"));
		hashMap.put("page", page + "");
		// A non-zero stored type switches the endpoint from order to deliveryOrder; for example,
		// type 1 requests deliveryOrder.
		int type = sp.getInt("type", 0);
		String intername = "order";
		if (type != 0) {
			// 司机
			intername = "deliveryOrder";
		}
		threadUtil.doStartRequest(false, intername, hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() { // 数据处理

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 1 carries a parsed reply; code 2 is handled as a failed request.
			switch (msg.what) {
			case 1:
				// A first page replaces the rows; later pages append to them.
				if( page == 1 ){
					listItem.clear();
				}
				SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
				int type = sp.getInt("type", 0);
				JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				JSONArray jsonArr;
				// The array key is tried in order: deliveryorders when the stored type is 1 and
				// the key is present, then orders, otherwise robOrderList.
				if( type == 1 && jsonObject.get("deliveryorders") != null){
					jsonArr = JSONArray.parseArray(jsonObject.get("deliveryorders").toString());
				}else if( jsonObject.get("orders")  != null ){
					jsonArr = JSONArray.parseArray(jsonObject.get("orders").toString());
				}else{
					jsonArr = JSONArray.parseArray(jsonObject.get("robOrderList").toString());
				}
				if (jsonArr != null && jsonArr.size() != 0) {
					// A page with fewer than 10 entries is taken as the last; for example, 7
					// orders clears hashNext so load-more stops.
					if (jsonArr.size() < 10) {
						hashNext = false;
					}
					String imgUrl[] = new String[jsonArr.size()];
					for (int i = 0; i < jsonArr.size(); i++) {
						// On the in-delivery screen, only orders whose state is "2" become rows.
						if( "派送中的订单".equals(titleText) ){
							if( !jsonArr.getJSONObject(i).get("state").equals("2") ){
								continue;
							}
						}
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("id", jsonArr.getJSONObject(i).get("id"));
						hashMap.put("number", jsonArr.getJSONObject(i).get("number")); // 此处是唯一码
						hashMap.put("total_money", jsonArr.getJSONObject(i).get("total_money"));
						hashMap.put("time", jsonArr.getJSONObject(i).get("time"));
						hashMap.put("status", jsonArr.getJSONObject(i).get("state"));
						String address = jsonArr.getJSONObject(i).get("address").toString();
						hashMap.put("address", address);
						hashMap.put("delivery_lat", jsonArr.getJSONObject(i).get("delivery_lat")); // 经纬度
						hashMap.put("delivery_lng", jsonArr.getJSONObject(i).get("delivery_lng")); 
						hashMap.put("order_lat", jsonArr.getJSONObject(i).get("order_lat")); 
						hashMap.put("order_lng", jsonArr.getJSONObject(i).get("order_lng")); 
						hashMap.put("remark", jsonArr.getJSONObject(i).get("remark")); 
						// funButton is set for the in-delivery and grabbed titles, and qdButton
						// for the grab list; the full order list sets neither.
						if( titleText != null ){  // 其他跳转进来的。传回来的status状态码也不一样
							if( titleText.equals("派送中的订单") || titleText.equals("已抢订单") ){
								hashMap.put("funButton", true); 
							}else if( titleText.equals("抢单列表") || titleText.equals("已抢订单") ){
								hashMap.put("qdButton", true); 
								try{
									hashMap.put("remark", jsonArr.getJSONObject(i).get("remark"));
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						// The first goods entry supplies the row's image and title, so each order
						// needs at least one goods entry.
						JSONArray goodsArr = JSONArray.parseArray(jsonArr.getJSONObject(i).get("goods").toString());
						imgUrl[i] = goodsArr.getJSONObject(0).get("goods_img").toString();
						hashMap.put("goods_img", goodsArr.getJSONObject(0).get("goods_img"));
						hashMap.put("goods_title",goodsArr.getJSONObject(0).get("goods_title"));
						listItem.add(hashMap);
					}
					// Image URLs are fetched on ImgLoadThread, which reports progress through
					// handlerImg.
					if (imgUrl.length > 0) {
						ImgLoadThread imgLoadThread = new ImgLoadThread(imgUrl,handlerImg);
						imgLoadThread.start();
					}
					adapter.notifyDataSetChanged();
					
					// The empty AsyncTask runs loadComplete on the main thread after a background
					// pass, so it follows the current handler call instead of running inside it.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							listView.loadComplete();
						};
					}.execute();

				} else { // 如果车空了，虽然都取消了订单，但是因为没数据所以没更新到适配器中
					if (page == 1) {
						listItem.clear();
					}
					adapter.notifyDataSetChanged();
					listView.loadComplete();
				}
				break;
			case 2:
				// On failure, the page advanced by load-more is rolled back, never below 1, so the
				// next load-more asks for the same page again.
				if (page > 1) {
					page--;
				}
				adapter.notifyDataSetChanged();
				listView.loadComplete();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerImg = new Handler() { // 数据处理
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A cl value of 0 triggers a redraw so newly loaded images appear; other values are
			// ignored.
			int cl = msg.getData().getInt("cl");
			if (cl == 0) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/** 订单刷新处理类 */
	public class ThisOnRefreshListener implements BaseListView.OnRefreshListener {
		/**
		 * 下拉刷新
		 */
		public void onRefresh() {
			// Refresh restarts from page 1; unlike onResume, any non-null title other than the
			// grab list goes to userSending.
			if (getNetworkStatus()) {
				hashNext = true;
				page = 1;
				if (titleText != null) {
					if (titleText.equals("抢单列表")) {
						robOrderList();
					} else { // 派送中的和已抢订单都用这个
						userSending();
					}
				} else {
					order();
				}
			} else {
				Toast.makeText(MyOrderActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
			}
			// onRefreshComplete runs whether or not a request was sent, so the pull header always
			// resets.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					listView.onRefreshComplete();
				};
			}.execute();

		}

		@Override
		public void onLoad() {
			if (getNetworkStatus()) {
				// Load-more sends a request for a further page only for the grab list and the full
				// order list.
				if (hashNext) {
					page++;
					if ("抢单列表".equals(titleText)) {
						robOrderList();
					} else if (titleText == null) {
						order();
					}
				} else {
					// The no-more toast appears only when more than 10 rows are listed, so a short
					// single page stays silent.
					if (listItem.size() > 10) {
						Toast.makeText(MyOrderActivity.this, "无更多订单", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(MyOrderActivity.this, "请检查网络状态", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 配送执行以及取货执行后面会调用到
	@Override
	public void onDelete(String id) {
		// Adapter callback codes: qd reloads the grab list, while ck and td both reload through
		// userSending.
		if (id.equals("qd")) {
			robOrderList();
		} else if (id.equals("ck")) {
			userSending();
		} else if (id.equals("td")) {
			userSending();
		}
	}
}
