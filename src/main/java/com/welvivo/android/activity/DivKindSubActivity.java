/*
 * Lists the options for one filter type and returns the picked one to DivKindActivity. The type
 * label and the currently chosen id come from the intent extras. Three of the four labels load
 * their options from the server through ThreadUtil with an empty parameter map; the fourth uses a
 * fixed list of price ranges built in initData. Both paths put an all row with id "0" first and
 * move the icon marker from it to the row whose id equals the current id. Tapping a row sends its
 * text and tag back as text_content and id in the same extras bundle, which still carries type.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.welvivo.android.base.DivKindSubAdapter;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DivKindSubActivity extends BaseActivity
{

	private DivKindSubAdapter adapter;
	BaseListView listView;
	private ThreadUtil threadUtil;
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	Intent intent;
	Bundle bundle;
	private String type;
	private String id;

	private TextView textName;
	private ImageView back;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.div_kind_sub_activity);
		listView = (BaseListView)findViewById(R.id.listView);
		// DivKindActivity puts both of these extras before starting this screen.
		type = getIntent().getExtras().getString("type");
		id = getIntent().getExtras().getString("id");

		textName = (TextView)findViewById(R.id.textName);
		textName.setText(type);

		// When this returns false, only a toast is shown and the list gets no adapter.
		if(getNetworkStatus())
		{
			if(type.equals("用途"))
			{
				goodsUse();
			}
			else if(type.equals("香型"))
			{
				goodsTaste();
			}
			else if(type.equals("产地"))
			{
				goodsOrigin();
			}
			else if(type.equals("价格"))
			{
				initData();
			}
		}
		else
		{
			Toast.makeText(this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}

		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
			{
				intent = getIntent();
				bundle = getIntent().getExtras();

				TextView textView = (TextView)view.findViewById(R.id.text_name);
				bundle.putString("text_content", textView.getText().toString());
				// The id is taken from the row view's tag and not from listItem, so the text_name
				// view must carry a non-null tag for toString to work.
				bundle.putString("id", textView.getTag().toString());

				intent.putExtras(bundle);

				intent.setClass(DivKindSubActivity.this, DivKindActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void goodsUse()
	{
		threadUtil = new ThreadUtil(handler);

		threadUtil.doStartRequest(false, "goodsUse", hashMap, this, true);
	}

	private void goodsTaste()
	{
		threadUtil = new ThreadUtil(handler);

		threadUtil.doStartRequest(false, "goodsTaste", hashMap, this, true);
	}

	private void goodsOrigin()
	{
		threadUtil = new ThreadUtil(handler);

		threadUtil.doStartRequest(false, "goodsOrigin", hashMap, this, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				// The response arrives as a serialized JSONObject under the key jsonObject in the
				// message data.
				JSONObject jsonObject = (JSONObject)msg.getData().getSerializable("jsonObject");
				if(jsonObject != null)
				{
					JSONArray jsonArr = null;
					// The array key depends on type: use, taste or origin for the three
					// server-backed labels.
					if(type.equals("用途"))
					{
						jsonArr = JSONArray.parseArray(jsonObject.get("use").toString());
					}
					else if(type.equals("香型"))
					{
						jsonArr = JSONArray.parseArray(jsonObject.get("taste").toString());
					}
					else if(type.equals("产地"))
					{
						jsonArr = JSONArray.parseArray(jsonObject.get("origin").toString());
					}

					// The all row starts marked. If a server entry's id equals the current id, the
					// loop moves the mark to that entry; for example, with current id "0" and no
					// entry whose id is "0", the all row keeps the mark.
					HashMap<String, Object> map0 = new HashMap<String, Object>();
					map0.put("text_name", "全部");
					map0.put("icon", "true");
					map0.put("id", "0");
					listItem.add(map0);

					for(int i = 0; i < jsonArr.size(); i++)
					{
						String title = jsonArr.getJSONObject(i).getString("title");
						String ids = jsonArr.getJSONObject(i).getString("id");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("text_name", title);
						map.put("id", ids);
						if(id.equals(ids))
						{
							map.put("icon", "true");
							map0.remove("icon");
						}
						listItem.add(map);
					}
					adapter = new DivKindSubAdapter(DivKindSubActivity.this, listItem);

					listView.setAdapter(adapter);
				}
				break;
			case 2:
				// Failure messages carry the text to show under the key error.
				Toast.makeText(DivKindSubActivity.this, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void initData()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("text_name", "全部");
		map.put("icon", "true");
		map.put("id", "0");
		listItem.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("text_name", "500~1000");
		map1.put("id", "500~1000");
		listItem.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("text_name", "300~500");
		map2.put("id", "300~500");
		listItem.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("text_name", "100~300");
		map3.put("id", "100~300");
		listItem.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("text_name", "0~100");
		map4.put("id", "0~100");
		listItem.add(map4);

		// The loop starts at 1 to skip the all row. With current id "300~500", the row at index 2
		// gets the icon and the all row loses it.
		for(int i = 1; i < listItem.size(); i++)
		{
			if(id.equals(listItem.get(i).get("id")))
			{
				listItem.get(i).put("icon", "true");
				map.remove("icon");
			}
		}

		adapter = new DivKindSubAdapter(this, listItem);

		listView.setAdapter(adapter);
	}

}
