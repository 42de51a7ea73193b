/*
 * Dialog that edits one cart item's quantity. It starts from the "id" and "count" extras, and the
 * minus and plus buttons change the text field. Confirm writes getCount() into the matching
 * goodsSet entry in the current user's "shopInfo" preferences and closes. Cancel closes without
 * writing.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 修改购物车商品数量(弹出窗), 确定后写回goodsSet中该商品的buyCount
 */
public class DivCartNumActivity extends BaseActivity {

	private EditText count;
	private Button sub, add, ok, cancel;
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_num_dialog);
		id = getIntent().getExtras().getInt("id");
		count = (EditText) findViewById(R.id.count);
		count.setText(getIntent().getExtras().getInt("count") + "");

		sub = (Button) findViewById(R.id.sub);
		sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int num = getCount();
				// Minus does nothing at 1, so the field never drops below 1 through this button.
				if (num > 1) {
					count.setText((num - 1) + "");
				}
			}
		});
		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				count.setText((getCount() + 1) + "");
			}
		});
		ok = (Button) findViewById(R.id.btn_confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCount(getCount());
				finish();
			}
		});
		cancel = (Button) findViewById(R.id.btn_cancle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 输入框中的数量, 至少为1
	 */
	private int getCount() {
		// Examples: "" or "abc" give 1 through the caught exception, "0" or "-3" are raised to 1,
		// " 5 " gives 5, and a number too large for int also falls back to 1.
		int num = 1;
		try {
			num = Integer.parseInt(count.getText().toString().trim());
		} catch (NumberFormatException e) {
		}
		return num < 1 ? 1 : num;
	}

	@SuppressLint("NewApi")
	private void saveCount(int num) {
		SharedPreferences loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
		SharedPreferences sp = getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), MODE_PRIVATE);
		// The code works on a copy because Android requires that the set returned by getStringSet
		// not be modified.
		Set<String> goodsSet = new HashSet<String>(sp.getStringSet("goodsSet", new HashSet<String>()));
		Iterator<String> it = goodsSet.iterator();
		while (it.hasNext()) {
			String str = it.next();
			JSONObject obj = JSONObject.parseObject(str);
			if ((id + "").equals(obj.getString("id"))) {
				// Removing through the set rather than the iterator is only safe because the loop
				// breaks at once; advancing the iterator afterwards would throw
				// ConcurrentModificationException.
				goodsSet.remove(str);
				obj.put("buyCount", num);
				goodsSet.add(obj.toJSONString());
				break;
			}
		}
		// If no entry has this id, the set is written back unchanged.
		sp.edit().putStringSet("goodsSet", goodsSet).commit();
	}
}
