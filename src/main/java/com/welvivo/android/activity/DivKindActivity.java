/*
 * Shows four filter rows, one per fixed type label, and keeps each row's chosen label and id in
 * the sxInfo preferences under text_contentN and idN, where N is the row index 0 to 3. Tapping a
 * row passes its type and id to DivKindSubActivity in this screen's own intent extras and closes
 * this screen. That screen starts this one again with type, text_content and id extras, which
 * selectValue writes into the matching row and into the preferences. Reset clears every saved
 * choice and rebuilds the rows; ok sets the sx flag and finishes.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

public class DivKindActivity extends BaseActivity
{
	
	private TextView reset;
	private TextView okbt;

	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter adapter;
	BaseListView listView;
	Intent intent;
	Bundle bundle;
	GestureDetector gd;
	LinearLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.div_kind_activity);

		reset = (TextView)findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences sp = getSharedPreferences("sxInfo", MODE_PRIVATE);
				// Clearing also drops the sx flag. The list is emptied first because initData
				// appends rows rather than replacing them.
				sp.edit().clear().commit();
				listItem.clear();
				initData();
				adapter.notifyDataSetChanged();
			}
		});

		okbt = (TextView)findViewById(R.id.okbt);
		okbt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences sp = getSharedPreferences("sxInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Only the flag is written here, because selectValue has already committed the row
				// choices.
				editor.putBoolean("sx", true);
				editor.commit();
				finish();
			}
		});

		gd = new GestureDetector(this, new OnClick(this));

		listView = (BaseListView)findViewById(R.id.listView);
		// initData must run before selectValue, which indexes listItem by row number 0 to 3 and
		// would fail on an empty list.
		initData();
		selectValue();
		adapter = new SimpleAdapter(this, listItem, R.layout.div_kind_adapter,
				new String[]
				{
						"text_name", "text_content"
				}, new int[]
				{
						R.id.text_name, R.id.text_content
				});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				intent = getIntent();
				bundle = getIntent().getExtras();
				// position is one ahead of the listItem index, so tapping position 1 reads row 0.
				bundle.putString("type", listItem.get(position - 1).get("text_name").toString());
				bundle.putString("id", listItem.get(position - 1).get("id").toString());
				intent.putExtras(bundle);
				intent.setClass(DivKindActivity.this, DivKindSubActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch on the activity goes to the gesture detector, and its result is returned as
		// whether the event was handled.
		return gd.onTouchEvent(event);
	}

	@SuppressLint("NewApi")
	public void initData()
	{
		// Each row falls back to the default label and id "0" when no choice has been saved for
		// its index.
		SharedPreferences sp = getSharedPreferences("sxInfo", MODE_PRIVATE);

		String text_content0 = sp.getString("text_content0", null);
		String id0 = sp.getString("id0", null);
		if(text_content0 == null)
		{
			text_content0 = "全部";
		}
		if(id0 == null)
		{
			id0 = "0";
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("text_name", "用途");
		map.put("text_content", text_content0);
		map.put("id", id0);
		listItem.add(map);

		String text_content1 = sp.getString("text_content1", null);
		String id1 = sp.getString("id1", null);
		if(text_content1 == null)
		{
			text_content1 = "全部";
		}
		if(id1 == null)
		{
			id1 = "0";
		}
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("text_name", "香型");
		map1.put("text_content", text_content1);
		map1.put("id", id1);
		listItem.add(map1);

		String text_content2 = sp.getString("text_content2", null);
		String id2 = sp.getString("id2", null);
		if(text_content2 == null)
		{
			text_content2 = "全部";
		}
		if(id2 == null)
		{
			id2 = "0";
		}
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("text_name", "产地");
		map2.put("text_content", text_content2);
		map2.put("id", id2);
		listItem.add(map2);

		String text_content3 = sp.getString("text_content3", null);
		String id3 = sp.getString("id3", null);
		if(text_content3 == null)
		{
			text_content3 = "全部";
		}
		if(id3 == null)
		{
			id3 = "0";
		}
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("text_name", "价格");
		map3.put("text_content", text_content3);
		map3.put("id", id3);
		listItem.add(map3);
	}

	private void selectValue()
	{
		SharedPreferences sp = getSharedPreferences("sxInfo", MODE_PRIVATE);

		if(getIntent().getExtras() != null)
		{
			String type = getIntent().getExtras().getString("type");
			String text_content = getIntent().getExtras().getString("text_content");
			String id = getIntent().getExtras().getString("id");
			// i stays -1 when type is missing or unknown, and then nothing is changed or saved.
			// The type strings must match the row labels set in initData.
			int i = -1;
			if(type != null && type.equals("用途"))
			{
				i = 0;
			}
			else if(type != null && type.equals("香型"))
			{
				i = 1;
			}
			else if(type != null && type.equals("产地"))
			{
				i = 2;
			}
			else if(type != null && type.equals("价格"))
			{
				i = 3;
			}
			if(i != -1)
			{
				SharedPreferences.Editor editor = sp.edit();
				listItem.get(i).put("text_content", text_content);
				listItem.get(i).put("id", id);

				// Keys use the row index, so a choice for the third label (i = 2) is saved as
				// text_content2 and id2, the same keys initData reads back after a reset or a
				// restart.
				editor.putString("text_content" + i, text_content);
				editor.putString("id" + i, id);
				editor.commit();
			}
		}

	}

}
