/*
 * Shows a read-only list of goods with title, quantity, line total, isPresent flag and degree
 * text, built from one of two sources. When the extras hold isMyOrder true, it parses the goodsArr
 * JSON array from the extras. Otherwise it reads the goodsSet string set from the shopInfo
 * preferences named after the logged-in user's id and keeps only entries marked checked. Both
 * paths fill imgs with converted image URLs and start an ImgLoadThread on it; that thread's
 * messages to handlerSlideImg trigger a list refresh.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.GoodsListAdapter;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GoodsListActivity extends BaseActivity
{
	
	ImageView back;
	BaseListView listView;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private GoodsListAdapter adapter;
	/**
	 * One slot per source entry, indexed like the source. In the cart path, slots for unchecked
	 * entries are never assigned and stay null.
	 */
	private String[] imgs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_list_activity);
		listView = (BaseListView)findViewById(R.id.listView);
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isMyOrder", false))
		{
			initData1();
		}
		else
		{
			initData();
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
	}

	@SuppressLint("NewApi")
	public void initData1()
	{
		JSONArray goodsArr = JSONArray.parseArray(getIntent().getExtras().getString("goodsArr"));
		
			imgs = new String[goodsArr.size()];
			for(int i = 0; i < goodsArr.size(); i++)
			{
				JSONObject buyGoods = goodsArr.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(StringUtils.isNotEmpty(buyGoods.getString("goods_img")))
				{
					imgs[i] = GlobalUtil.convertImgUrl(buyGoods.getString("goods_img"));
				}
				else
				{
					// An empty string marks a good with no image, so every slot in this path is
					// non-null.
					imgs[i] = "";
				}
				map.put("image_infoIcon", imgs[i]);
				map.put("text_name", buyGoods.getString("goods_title"));
				int num = buyGoods.getIntValue("goods_quantity");
				double price = Double.parseDouble(buyGoods.getString("goods_price"));
				map.put("num", "x " + num);
				// Line total rounded to two decimals: quantity 3 at price 19.99 gives
				// Math.round(5997.0000…) = 5997, then 59.97.
				map.put("text_price", "￥ " + Math.round(num * price * 100) / 100.0);
				map.put("isPresent", buyGoods.getIntValue("isPresent"));
				map.put("degree", "度数：" + buyGoods.getString("degree") + "度");
				listItem.add(map);
			}
			adapter = new GoodsListAdapter(this, listItem);
			listView.setAdapter(adapter);
			
			ImgLoadThread imgLoadThread = new ImgLoadThread(imgs, handlerSlideImg);
			imgLoadThread.start();
	}

	@SuppressLint("NewApi")
	public void initData()
	{
		SharedPreferences loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// Cart data is kept per user: user id 7 reads the preferences file named shopInfo7, and a
		// missing login id falls back to 0.
		SharedPreferences shopInfo = getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), MODE_PRIVATE);
		Set<String> goodsSet = shopInfo.getStringSet("goodsSet", null);
		Iterator<String> it = goodsSet.iterator();
		imgs = new String[goodsSet.size()];
		// i counts every set entry, checked or not, so imgs[i] follows the set's iteration order
		// rather than listItem positions.
		for(int i = 0; it.hasNext(); i++)
		{
			JSONObject buyGoods = JSONObject.parseObject(it.next());

			if(buyGoods.getBooleanValue("checked"))
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				imgs[i] = GlobalUtil.convertImgUrl(buyGoods.getString("img_url"));
				map.put("image_infoIcon", imgs[i]);
				map.put("text_name", buyGoods.getString("title"));
				int num = buyGoods.getIntValue("buyCount");
				double price = Double.parseDouble(buyGoods.getString("price"));
				map.put("num", "x " + num);
				map.put("text_price", "￥ " + Math.round(num * price * 100) / 100.0);
				map.put("text_count", buyGoods.getIntValue("buyCount"));
				map.put("isPresent", buyGoods.getIntValue("isPresent"));
				map.put("degree", "度数：" + buyGoods.getString("degree") + "度");
				listItem.add(map);
			}
		}
		adapter = new GoodsListAdapter(this, listItem);
		listView.setAdapter(adapter);
		
		ImgLoadThread imgLoadThread = new ImgLoadThread(imgs, handlerSlideImg);
		imgLoadThread.start();
	}

	@SuppressLint("HandlerLeak")
	Handler handlerSlideImg = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int cl = msg.getData().getInt("cl");
			// Only a cl value of 0 refreshes the list; any other value is ignored.
			if(cl == 0)
			{
				adapter.notifyDataSetChanged();
			}
		}
	};
	
}
