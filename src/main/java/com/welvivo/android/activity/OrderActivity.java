/*
 * Shows the tracked order for the logged-in user, or a placeholder text when there is none. Views
 * are looked up once in onCreate, but onResume reads the per-user preferences again each time the
 * screen comes back, so values written while it was hidden are shown. The order id comes from
 * preferences first and from the launching intent second, and place formats each stored latitude
 * and longitude pair.
 */
package com.welvivo.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;

import org.apache.commons.lang.StringUtils;

/**
 * 订单足迹：显示正在跟踪的订单（订单号、收货位置、配送员位置）
 */
public class OrderActivity extends BaseActivity {

	private View mapLayout;
	private TextView text, number, address, deliverymans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		mapLayout = findViewById(R.id.map_layout);
		text = (TextView) findViewById(R.id.text);
		number = (TextView) findViewById(R.id.number);
		address = (TextView) findViewById(R.id.address);
		deliverymans = (TextView) findViewById(R.id.deliverymans);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// The preferences file name ends with the stored login id, so each account keeps its own
		// tracked order; with no saved id the file read is "orderLine0".
		SharedPreferences orderLine = getSharedPreferences("orderLine" + loginInfo.getInt("id", 0), MODE_PRIVATE);
		String id = orderLine.getString("id", null);
		// The intent id is only a fallback, so a stored id wins even when the intent carries
		// another. The coordinates are still read from the stored file, so an id that came only
		// from the intent usually shows "暂无" for both places.
		if (StringUtils.isEmpty(id) && getIntent().getExtras() != null) {
			id = getIntent().getExtras().getString("id");
		}
		if (StringUtils.isEmpty(id)) {
			mapLayout.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			return;
		}
		text.setVisibility(View.GONE);
		mapLayout.setVisibility(View.VISIBLE);
		number.setText("订单号：" + id);
		address.setText("收货位置：" + place(orderLine.getString("order_lat", ""), orderLine.getString("order_lng", "")));
		deliverymans.setText("配送员位置：" + place(orderLine.getString("delivery_lat", ""), orderLine.getString("delivery_lng", "")));
	}

	/**
	 * Returns "暂无" when either coordinate is missing, e.g. lat "30.5" with lng "" gives "暂无"; with
	 * both present it gives "纬度 30.5，经度 114.3".
	 */
	private String place(String lat, String lng) {
		if (StringUtils.isEmpty(lat) || StringUtils.isEmpty(lng)) {
			return "暂无";
		}
		return "纬度 " + lat + "，经度 " + lng;
	}
}
