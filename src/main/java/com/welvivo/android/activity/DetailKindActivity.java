/*
 * Product detail page built from the "goodsInfo" JSON extra. The image comes from the memory cache
 * or a placeholder; ImgLoadThread then loads it, and handlerImg redraws from the cache when cl is
 * 0. Both buttons call addCart, which rewrites the current user's cart in the "shopInfo"+id
 * preferences. The cart holds goodsSet, one JSON string per product, and goodsSum. "Buy now" then
 * also brings MainActivity forward on tab 3.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.MainActivity;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 商品详情, 可加入购物车(shopInfo<用户id> 的 goodsSet, 每件商品一个JSON字符串)
 */
public class DetailKindActivity extends BaseActivity {

	private ImageView back, image;
	private TextView title, price, degree, origin;
	private Button addshop, viewshop;
	private JSONObject goods;
	private String imgUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_kind_activity);
		// The extra must be present; getExtras() and the parsed object are used without null
		// checks.
		goods = JSONObject.parseObject(getIntent().getExtras().getString("goodsInfo"));

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.title);
		title.setText(goods.getString("title"));
		price = (TextView) findViewById(R.id.price);
		price.setText("￥" + goods.getString("price"));
		degree = (TextView) findViewById(R.id.degree);
		degree.setText("度数：" + goods.getString("degree") + "度");
		origin = (TextView) findViewById(R.id.origin);
		origin.setText("产地：" + goods.getString("origin"));

		image = (ImageView) findViewById(R.id.image);
		// The same converted string is used as the cache key in showImage and as the URL handed to
		// the loader.
		imgUrl = GlobalUtil.convertImgUrl(goods.getString("img_url"));
		showImage();
		new ImgLoadThread(new String[] { imgUrl }, handlerImg).start();

		// 加入购物车
		addshop = (Button) findViewById(R.id.addshop);
		addshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCart();
				Toast.makeText(DetailKindActivity.this, "已加入购物车", Toast.LENGTH_SHORT).show();
			}
		});
		// 立即购买: 加入购物车并打开购物车页
		viewshop = (Button) findViewById(R.id.viewshop);
		viewshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCart();
				Intent intent = new Intent(DetailKindActivity.this, MainActivity.class);
				intent.putExtra("tabHostValue", 3);
				// With CLEAR_TOP, an existing MainActivity in the task is reused and the
				// activities above it, including this page, are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	private void showImage() {
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(imgUrl);
		if (bitmap == null) {
			image.setImageResource(R.drawable.goods_default);
		} else {
			image.setImageBitmap(bitmap);
		}
	}

	/**
	 * 商品放入购物车, 已有同id商品时数量加1; goodsSum为全部商品件数
	 */
	@SuppressLint("NewApi")
	private void addCart() {
		SharedPreferences loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// The cart is separate for each user id; without a login the id defaults to 0, so guests
		// share "shopInfo0".
		SharedPreferences sp = getSharedPreferences("shopInfo" + loginInfo.getInt("id", 0), MODE_PRIVATE);
		// 复制一份再修改, 不直接改getStringSet返回的集合
		Set<String> goodsSet = new HashSet<String>(sp.getStringSet("goodsSet", new HashSet<String>()));
		JSONObject buyGoods = null;
		int goodsSum = 0;
		Iterator<String> it = goodsSet.iterator();
		// The loop removes this product's entry, which is re-added below with its new count, and
		// sums buyCount over all other entries. Example: the cart holds A with a count of 2 and B
		// with 1, and A is added. The sum is 1 after the loop, A becomes 3, and goodsSum ends at
		// 4.
		while (it.hasNext()) {
			JSONObject obj = JSONObject.parseObject(it.next());
			// Ids are compared as strings, so a numeric id and its text form match.
			if (goods.getString("id").equals(obj.getString("id"))) {
				buyGoods = obj;
				it.remove();
			} else {
				goodsSum += obj.getIntValue("buyCount");
			}
		}
		if (buyGoods == null) {
			buyGoods = new JSONObject();
			buyGoods.put("id", goods.getIntValue("id"));
			buyGoods.put("title", goods.getString("title"));
			buyGoods.put("price", goods.getString("price"));
			buyGoods.put("img_url", goods.getString("img_url"));
			buyGoods.put("category_id", goods.getString("category_id"));
			buyGoods.put("degree", goods.getString("degree"));
			buyGoods.put("origin", goods.getString("origin"));
			buyGoods.put("isPresent", goods.getIntValue("isPresent"));
			// The count starts at 0 so the shared increment below gives a new item 1.
			buyGoods.put("buyCount", 0);
		}
		buyGoods.put("buyCount", buyGoods.getIntValue("buyCount") + 1);
		buyGoods.put("checked", true);
		// The old string was removed in the loop, so each product keeps one entry even though its
		// JSON text changes with buyCount.
		goodsSet.add(buyGoods.toJSONString());
		goodsSum += buyGoods.getIntValue("buyCount");
		SharedPreferences.Editor editor = sp.edit();
		editor.putStringSet("goodsSet", goodsSet);
		editor.putInt("goodsSum", goodsSum);
		editor.commit();
		// The tab badge is updated only when a MainActivity instance is set; the stored goodsSum
		// is written either way.
		if (MainActivity.mainactivity != null) {
			MainActivity.changeTabNum(goodsSum);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handlerImg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only cl == 0 triggers a redraw, which reads the bitmap from the memory cache again.
			if (msg.getData().getInt("cl") == 0) {
				showImage();
			}
		}
	};
}
