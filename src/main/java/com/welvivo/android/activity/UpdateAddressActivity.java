/*
 * Reuses the add-address screen to edit an existing address. After the parent's onCreate, the
 * fields are filled from the Address passed in the intent, and a default-address checkbox is
 * shown. save adds the address id and the checkbox state to the parent's form map and sends it to
 * "useraddressupdate".
 */
package com.welvivo.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.bean.AddressInfo;
import com.welvivo.android.util.ThreadUtil;

/**
 * 修改收货地址
 */
public class UpdateAddressActivity extends AddAddressActivity {

	private CheckBox checkbox;
	private AddressInfo.Address address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must hold a "bundle" extra with the Address under "address", since every
		// field below is read from it without a check.
		address = (AddressInfo.Address) getIntent().getBundleExtra("bundle").getSerializable("address");
		((TextView) findViewById(R.id.title)).setText("修改收货地址");
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		checkbox.setVisibility(View.VISIBLE);
		et_name.setText(address.recipientName);
		et_phone.setText(address.recipientPhone);
		id_province.setText(address.proName);
		id_city.setText(address.cityName);
		id_district.setText(address.areaName);
		et_address.setText(address.userAddress);
		checkbox.setChecked("Y".equals(address.isCheck));
	}

	@Override
	protected void save() {
		// hashMap and handler come from the parent, so the form values it collects are sent along
		// with these two entries.
		hashMap.put("id", address.id);
		// 与地址列表一致："Y" 为默认地址
		hashMap.put("isCheck", checkbox.isChecked() ? "Y" : "N");
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "useraddressupdate", hashMap, this, true);
	}
}
