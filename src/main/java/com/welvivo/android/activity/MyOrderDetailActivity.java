/*
 * Order detail for the "id" extra. Each onResume requests "orderDetail" with the id passed through
 * DesUtil.encrypt, so the page reloads whenever it returns to the front, for example after
 * DivCodeActivity closes. Reply 1 stores the order, turns its state code into a label and fills
 * the text views. It also shows the sign-for button only for a type 1 user when the state is "2".
 * The goods button passes the order's "goods" array to GoodsListActivity.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

/**
 * 订单详情
 */
public class MyOrderDetailActivity extends BaseActivity {

	private int id;
	/**
	 * Null until the first reply succeeds; clicks on the goods button are ignored until then.
	 */
	private JSONObject order;
	private Button qrsh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_detail_activity);
		id = getIntent().getExtras().getInt("id");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.goodsList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order == null) {
					return;
				}
				Intent intent = new Intent(MyOrderDetailActivity.this, GoodsListActivity.class);
				intent.putExtra("isMyOrder", true);
				intent.putExtra("goodsArr", order.getJSONArray("goods").toJSONString());
				startActivity(intent);
			}
		});
		qrsh = (Button) findViewById(R.id.qrsh);
		qrsh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderDetailActivity.this, DivCodeActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// The request runs on every resume, not only in onCreate, so the status and button reflect
		// the latest server data.
		hashMap.put("id", DesUtil.encrypt(id + "", "YOUR_KEY"));
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "orderDetail", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				order = jsonObject.getJSONObject("order");
				String state = order.getString("state");
				// 状态文字与订单列表一致
				String stateText = "已签收";
				// Mapping: "2" gives 已出库, "5" gives 已分仓 and "6" gives 已抢单. Any other code,
				// including null, keeps the default 已签收.
				if ("2".equals(state)) {
					stateText = "已出库";
				} else if ("5".equals(state)) {
					stateText = "已分仓";
				} else if ("6".equals(state)) {
					stateText = "已抢单";
				}
				((TextView) findViewById(R.id.number)).setText(order.getString("number"));
				((TextView) findViewById(R.id.status)).setText(stateText);
				((TextView) findViewById(R.id.total_money)).setText("￥ " + order.getString("total_money"));
				((TextView) findViewById(R.id.time)).setText(order.getString("time"));
				((TextView) findViewById(R.id.address)).setText(order.getString("address"));
				((TextView) findViewById(R.id.remark)).setText(order.getString("remark"));
				// 配送员的已出库（派送中）订单可以签收
				SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
				// Re-evaluated on each reply: after a signing and return, the button hides once
				// the refreshed state is no longer "2".
				qrsh.setVisibility(sp.getInt("type", 0) == 1 && "2".equals(state) ? View.VISIBLE : View.GONE);
				break;
			case 2:
				// Reply 2 leaves the fields as they were and only shows the error text.
				Toast.makeText(MyOrderDetailActivity.this, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
