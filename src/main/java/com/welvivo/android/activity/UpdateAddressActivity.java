package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.bean.AddressInfo;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 修改收货地址
 */
public class UpdateAddressActivity extends BaseActivity {

	private EditText et_name, et_phone, id_province, id_city, id_district, et_address;
	private CheckBox checkbox;
	private AddressInfo.Address address;
	private HashMap<String, String> hashMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_activity);
		address = (AddressInfo.Address) getIntent().getBundleExtra("bundle").getSerializable("address");
		((TextView) findViewById(R.id.title)).setText("修改收货地址");
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		id_province = (EditText) findViewById(R.id.id_province);
		id_city = (EditText) findViewById(R.id.id_city);
		id_district = (EditText) findViewById(R.id.id_district);
		et_address = (EditText) findViewById(R.id.et_address);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		checkbox.setVisibility(View.VISIBLE);
		et_name.setText(address.recipientName);
		et_phone.setText(address.recipientPhone);
		id_province.setText(address.proName);
		id_city.setText(address.cityName);
		id_district.setText(address.areaName);
		et_address.setText(address.userAddress);
		checkbox.setChecked("Y".equals(address.isCheck));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		hashMap.clear();
		hashMap.put("recipientName", et_name.getText().toString());
		hashMap.put("recipientPhone", et_phone.getText().toString());
		hashMap.put("proName", id_province.getText().toString());
		hashMap.put("cityName", id_city.getText().toString());
		hashMap.put("areaName", id_district.getText().toString());
		hashMap.put("userAddress", et_address.getText().toString());
		for (String value : hashMap.values()) {
			if (StringUtils.isEmpty(value)) {
				Toast.makeText(this, "请填写完整的收货信息", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		hashMap.put("id", address.id);
		// 与地址列表一致："Y" 为默认地址
		hashMap.put("isCheck", checkbox.isChecked() ? "Y" : "N");
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "useraddressupdate", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
			if (msg.what == 1 && "1".equals(jsonObject.getString("status"))) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(UpdateAddressActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
