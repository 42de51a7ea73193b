/*
 * Top-level category list. On creation, if the network is available, it requests "goodsCategory".
 * Reply 1 saves the whole response, rebuilds listItem from its "category" array and starts
 * ImgLoadThread on the converted image URLs. handlerImg refreshes the list whenever cl is 0. A row
 * click sends the full response and the row position to SubKindActivity.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.KindAdapter;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分类页: 一级分类列表, 点击进入SubKindActivity
 */
public class KindActivity extends BaseActivity {

	private ListView listView;
	private KindAdapter adapter;
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place, never replaced,
	 * and then the adapter is notified.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set only when a reply succeeds; row clicks serialize it to pass to the next page.
	 */
	private JSONObject jsonObject;
	private ThreadUtil threadUtil;
	private HashMap<String, String> hashMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kind_activity);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new KindAdapter(this, listItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The next page gets the row index and the full response, not one extracted
				// category.
				bundle.putSerializable("position", position);
				bundle.putString("jsonObject", jsonObject.toJSONString());
				intent.putExtras(bundle);
				intent.setClass(KindActivity.this, SubKindActivity.class);
				startActivity(intent);
			}
		});
		if (getNetworkStatus()) {
			threadUtil = new ThreadUtil(handler);
			threadUtil.doStartRequest(false, "goodsCategory", hashMap, this, true);
		} else {
			Toast.makeText(this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				jsonObject = (JSONObject) msg.getData().getSerializable("jsonObject");
				JSONArray jsonArr = jsonObject.getJSONArray("category");
				// Filled in parallel with the rows: imgs[i] is the image for row i.
				String[] imgs = new String[jsonArr.size()];
				listItem.clear();
				for (int i = 0; i < jsonArr.size(); i++) {
					JSONObject category = jsonArr.getJSONObject(i);
					imgs[i] = GlobalUtil.convertImgUrl(category.getString("img_url"));
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image_infoIcon", imgs[i]);
					map.put("text_name", category.getString("title"));
					map.put("text_content", category.getString("content"));
					listItem.add(map);
				}
				adapter.notifyDataSetChanged();
				new ImgLoadThread(imgs, handlerImg).start();
				break;
			case 2:
				// Reply 2 shows the error text taken from the message data.
				Toast.makeText(KindActivity.this, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerImg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.getData().getInt("cl") == 0) {
				// The whole list is refreshed so the visible rows read their images again.
				adapter.notifyDataSetChanged();
			}
		}
	};
}
