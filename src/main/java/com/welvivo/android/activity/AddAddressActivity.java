/*
 * Form for a new delivery address. The confirm button first runs checkEmpty, which copies the six
 * fields into the shared hashMap and stops on any empty value. Then save sends that map plus
 * userId to "useraddressadd" when logged in. When not logged in, it skips the request and back
 * returns the fields to the caller. The handler also calls back when the reply's status is "1" and
 * shows a failure toast otherwise. The order matters: save and back read the map that checkEmpty
 * has just filled.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 新增收货地址
 */
public class AddAddressActivity extends BaseActivity {

	protected EditText et_name, et_phone, id_province, id_city, id_district, et_address;
	/**
	 * Holds the request parameters and the values returned to the caller; it is rebuilt on each
	 * confirm.
	 */
	protected HashMap<String, String> hashMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_activity);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		id_province = (EditText) findViewById(R.id.id_province);
		id_city = (EditText) findViewById(R.id.id_city);
		id_district = (EditText) findViewById(R.id.id_district);
		et_address = (EditText) findViewById(R.id.et_address);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkEmpty()) {
					save();
				}
			}
		});
	}

	/** 收件人、电话、省市区、详细地址都不能为空 */
	private boolean checkEmpty() {
		// Clearing first removes the userId left by an earlier save, so the loop below checks only
		// the six form fields.
		hashMap.clear();
		hashMap.put("recipientName", et_name.getText().toString());
		hashMap.put("recipientPhone", et_phone.getText().toString());
		hashMap.put("proName", id_province.getText().toString());
		hashMap.put("cityName", id_city.getText().toString());
		hashMap.put("areaName", id_district.getText().toString());
		hashMap.put("userAddress", et_address.getText().toString());
		// For example, if only the phone field is blank, the toast shows, false is returned and
		// save is never called.
		for (String value : hashMap.values()) {
			if (StringUtils.isEmpty(value)) {
				Toast.makeText(this, "请填写完整的收货信息", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	protected void save() {
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// A guest gets no request: the entered fields go straight back to the previous page
		// through setResult.
		if (!sp.getBoolean("logined", false)) {
			back();
			return;
		}
		hashMap.put("userId", sp.getInt("id", 0) + "");
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "useraddressadd", hashMap, this, true);
	}

	/** 把填写的地址带回上一页 */
	private void back() {
		Intent data = new Intent();
		// The result extras reuse the request keys, so the caller reads the same names whether or
		// not the request was made.
		for (String key : new String[] {"proName", "cityName", "areaName", "userAddress", "recipientName", "recipientPhone"}) {
			data.putExtra(key, hashMap.get(key));
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
			// Both conditions are needed: success needs what == 1 and a status of "1". A what of 1
			// with any other status is treated as a failure.
			if (msg.what == 1 && "1".equals(jsonObject.getString("status"))) {
				back();
			} else {
				Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
