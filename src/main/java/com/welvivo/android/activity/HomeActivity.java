/*
 * The home screen. On create it registers push tags and an alias, and, if the network is up, sends
 * requests for slide ads, for brand tiles at positions 13, 14 and 15, and for goods categories.
 * Each request gets its own ThreadUtil built with the Handler that processes its reply on the main
 * thread. Slide replies fill the ad list and dots and set the pager adapter. A ScrollTask runs
 * between onStart and onStop and turns the pager every three seconds. Brand replies start an image
 * loader whose results are routed to the five tile views, and a push receiver forwards incoming
 * messages to FloatingWindowService.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.FloatingWindowService;
import com.welvivo.android.base.MyPicPagerAdapter;
import com.welvivo.android.jpush.ExampleUtil;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.HomeImgLoadThread;
import com.welvivo.android.util.ImgLoadThread;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class HomeActivity extends BaseActivity {

	/**
	 * Empty parameter map passed to every request; nothing in this class adds entries, and the
	 * slide handler declares a local map of the same name that shadows it.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * Overwritten by each request method, so only the most recently created ThreadUtil is kept.
	 */
	private ThreadUtil threadUtil;
	/**
	 * Category JSON set by handlerGoodsCategory; stays null until that reply arrives, which is why
	 * the tile clicks check it before adding it.
	 */
	private JSONObject jsonObject;
	private ImageView code;
	private EditText search;
	public TextView cancle;

	private ViewPager viewPager;
	private PagerAdapter viewPagerAdapter;
	/**
	 * Null until the first slide reply builds it; the page listener indexes into it.
	 */
	private List<View> dots; // 图片标题正文的那些点
	/**
	 * Written by ScrollTask on the executor thread and by the page listener on the main thread.
	 */
	private int currentItem = 0;
	private ImageView topL;
	private ImageView topR;
	private ImageView center;
	private ImageView bottomL;
	private ImageView bottomR;
	/**
	 * Shared by the search and scan actions; the tile clicks replace both fields with fresh
	 * objects before use.
	 */
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();
	/**
	 * One map per slide ad, appended on each slide reply; the pager adapter and ScrollTask's
	 * modulo both depend on its size.
	 */
	private List<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced by each brand reply, so after three replies it holds only the last reply's URLs.
	 */
	private String[] imgUrlArr;
	/**
	 * True only between onResume and onPause; public and static so other classes can read it.
	 */
	public static boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.welvivo.andorid.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private MessageReceiver mMessageReceiver;
	private EditText msgText;

	private ScheduledExecutorService scheduledExecutorService;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		setTag();
		setAlias();
		// Lifts the thread policy on API levels above 9 so that main-thread network or disk work
		// raises no StrictMode penalty.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Requests are sent only when BaseActivity reports a connection; otherwise only a toast
		// appears and nothing in this class retries.
		if (this.getNetworkStatus()) {

			requestSilde();
			requestHomeBrand();
			requestGoodsCategory();

		} else {
			Toast.makeText(this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}

		cancle = (TextView) findViewById(R.id.cancel);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCode();
			}
		});

		code = (ImageView) findViewById(R.id.code);
		code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent.setClass(HomeActivity.this, CaptureActivity.class);
				startActivity(intent);

			}
		});

		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		search = (EditText) findViewById(R.id.searchText);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Focus on the search box swaps the scan icon for the cancel text, and losing focus swaps
		// it back.
		search.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {

					hideCode();
				} else {

					showCode();
				}

			}
		});

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isSearch = false;
				// Any search action is consumed (returns true), but navigation happens only for a
				// non-empty keyword.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					if (StringUtils.isNotEmpty(search.getText().toString())) {
						// The keyword goes into the shared bundle and intent, which the scan
						// button reuses.
						bundle.putString("keyword", search.getText().toString());
						intent.putExtras(bundle);
						intent.setClass(HomeActivity.this, OneKindActivity.class);
						startActivity(intent);
					}

					isSearch = true;
				}
				return isSearch;
			}
		});

		topL = (ImageView) findViewById(R.id.topL);
		topL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Fresh objects keep extras from earlier searches off this intent. Tile position
				// indices are center 0, topR 1, topL 2, bottomL 3, bottomR 4.
				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("position", 2);
				if (null != jsonObject) {
					bundle.putString("jsonObject", jsonObject.toJSONString());
				}
				intent.putExtras(bundle);
				intent.setClass(HomeActivity.this, SubKindActivity.class);
				startActivity(intent);
			}
		});
		topR = (ImageView) findViewById(R.id.topR);
		topR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("position", 1);
				if (null != jsonObject) {
					bundle.putString("jsonObject", jsonObject.toJSONString());
				}
				intent.putExtras(bundle);
				intent.setClass(HomeActivity.this, SubKindActivity.class);
				startActivity(intent);

			}
		});
		center = (ImageView) findViewById(R.id.center);
		center.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("position", 0);
				if (null != jsonObject) {
					bundle.putString("jsonObject", jsonObject.toJSONString());
				}
				intent.putExtras(bundle);
				intent.setClass(HomeActivity.this, SubKindActivity.class);
				startActivity(intent);

			}
		});

		bottomL = (ImageView) findViewById(R.id.bottomL);
		bottomL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("position", 3);
				if (null != jsonObject) {
					bundle.putString("jsonObject", jsonObject.toJSONString());
				}
				intent.putExtras(bundle);
				intent.setClass(HomeActivity.this, SubKindActivity.class);
				startActivity(intent);

			}
		});

		bottomR = (ImageView) findViewById(R.id.bottomR);
		bottomR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				intent = new Intent();
				bundle = new Bundle();
				bundle.putSerializable("position", 4);
				if (null != jsonObject) {
					bundle.putString("jsonObject", jsonObject.toJSONString());
				}
				intent.putExtras(bundle);
				intent.setClass(HomeActivity.this, SubKindActivity.class);
				startActivity(intent);

			}
		});
		// Paired with unregisterReceiver in onDestroy.
		registerMessageReceiver();

	}

	private void hideCode() {
		code.setVisibility(View.GONE);
		cancle.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing focus also fires the focus listener's lose-focus branch, which calls showCode again
	 * with the same result.
	 */
	private void showCode() {
		code.setVisibility(View.VISIBLE);
		cancle.setVisibility(View.GONE);
		search.clearFocus();
	}

	/**
	 * 广告图片的页面切换监听，更新下方的点
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Starts at 0 to match currentItem, so the first switch resets dot 0.
		 */
		private int oldPosition = 0;

		/**
		 * Moves the focused drawable from the previous dot to the new one. This needs a dot at the
		 * position, and dots only has views for indices 0 to 7.
		 */
		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}

	}

	@SuppressLint("HandlerLeak")
	Handler handlerSlide = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// what 1 carries the parsed JSON; what 2 carries an "error" string that is shown as a
			// toast.
			switch (msg.what) {
			case 1:
				JSONArray jsonArr;
				// 设置静态图片轮换

				Bundle data = msg.getData();
				JSONObject jsonObjectParent = (JSONObject) data.getSerializable("jsonObject");

				// The ad array sits under "ad"; it is parsed from its string form.
				jsonArr = JSONArray.parseArray(jsonObjectParent.get("ad").toString());
				String[] slideImg = new String[jsonArr.size()];
				dots = new ArrayList<View>();

				for (int i = 0; i < jsonArr.size(); i++) {

					String imgUrl = (String) jsonArr.getJSONObject(i).get("img_url");

					// img输出到下面加载图片的线程中
					slideImg[i] = imgUrl;

					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("imgUrl", imgUrl);
					hashMap.put("type2", jsonArr.getJSONObject(i).get("type2"));
					hashMap.put("pid", jsonArr.getJSONObject(i).get("pid"));
					// The reply key "detail_urls" is stored under "detail_url" for the adapter.
					hashMap.put("detail_url", jsonArr.getJSONObject(i).get("detail_urls"));

					listItem.add(hashMap);
					// 设置图片标题正文的那些点
					switch (i) {
					case 0:
						View v0 = findViewById(R.id.v0);
						v0.setVisibility(View.VISIBLE);
						dots.add(v0);
						break;
					case 1:
						View v1 = findViewById(R.id.v1);
						v1.setVisibility(View.VISIBLE);
						dots.add(v1);
						break;
					case 2:
						View v2 = findViewById(R.id.v2);
						v2.setVisibility(View.VISIBLE);
						dots.add(v2);
						break;
					case 3:
						View v3 = findViewById(R.id.v3);
						v3.setVisibility(View.VISIBLE);
						dots.add(v3);
						break;
					case 4:
						View v4 = findViewById(R.id.v4);
						v4.setVisibility(View.VISIBLE);
						dots.add(v4);
						break;
					case 5:
						View v5 = findViewById(R.id.v5);
						v5.setVisibility(View.VISIBLE);
						dots.add(v5);
						break;
					case 6:
						View v6 = findViewById(R.id.v6);
						v6.setVisibility(View.VISIBLE);
						dots.add(v6);
						break;
					case 7:
						View v7 = findViewById(R.id.v7);
						v7.setVisibility(View.VISIBLE);
						dots.add(v7);
						break;

					}
				}

				// 配置图片加载及显示方式
				ImgLoadThread imgLoadThread = new ImgLoadThread(slideImg, handlerSlideImg);
				// The loader reports to handlerSlideImg. The adapter is set right away with the
				// maps and refreshed when the loader reports.
				imgLoadThread.start();
				viewPagerAdapter = new MyPicPagerAdapter(listItem, HomeActivity.this);
				viewPager.setAdapter(viewPagerAdapter);

				break;
			case 2:

				Toast.makeText(HomeActivity.this, msg.getData().getString("error").toString(), Toast.LENGTH_SHORT).show();
				break;
			}

		}

	};

	@SuppressLint("HandlerLeak")
	Handler handlerSlideImg = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			int cl = msg.getData().getInt("cl");
			// Only a reply whose "cl" value is 0 makes the pager re-query its adapter; other
			// values are ignored.
			if (cl == 0) {
				viewPagerAdapter.notifyDataSetChanged();
			}

		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerGoodsCategory = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				Bundle data = msg.getData();
				// Kept for the tile clicks, which pass it to SubKindActivity as a JSON string.
				jsonObject = (JSONObject) data.getSerializable("jsonObject");
				break;

			}

		}

	};

	@SuppressLint("HandlerLeak")
	Handler handlerHomeBrand = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			JSONArray jsonArr;
			// Defaults to 13 for an empty array. Otherwise the loop leaves the last ad's position,
			// which is passed for every URL: ads at 15 and 15 give 15.
			int position = 13;
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				JSONObject jsonObjectParent = (JSONObject) data.getSerializable("jsonObject");

				jsonArr = JSONArray.parseArray(jsonObjectParent.get("ad").toString());
				imgUrlArr = new String[jsonArr.size()];
				for (int i = 0; i < jsonArr.size(); i++) {
					String imgUrl = (String) jsonArr.getJSONObject(i).get("img_url");
					imgUrl= GlobalUtil.convertImgUrl(imgUrl);
					imgUrlArr[i] = imgUrl;
					position = jsonArr.getJSONObject(i).getIntValue("position");
				}

				// Each of the three brand replies starts its own loader, which reports to
				// handlerImg.
				HomeImgLoadThread myThread = new HomeImgLoadThread(imgUrlArr, handlerImg, position);
				// 加载图片
				new Thread(myThread).start();

				break;
			case 2:
				Toast.makeText(HomeActivity.this, msg.getData().getString("error").toString(), Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerImg = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			Bundle b = msg.getData();
			int cl = b.getInt("cl");
			// The position tag picks the view: center, left13 to topL, right13 to topR, left15 to
			// bottomL, right15 to bottomR; other tags are ignored. The bitmap is read from the
			// memory cache by its URL, so the loader must have cached it first.
			if (cl == 0) {
				if (b.getString("position").equals("center")) {
					center.setImageBitmap(GlobalUtil.getBitmapFromMemCache(b.getString("imgUrl")));
				} else if (b.getString("position").equals("left13")) {

					topL.setImageBitmap(GlobalUtil.getBitmapFromMemCache(b.getString("imgUrl")));
				} else if (b.getString("position").equals("right13")) {
					topR.setImageBitmap(GlobalUtil.getBitmapFromMemCache(b.getString("imgUrl")));
				}

				else if (b.getString("position").equals("left15")) {

					bottomL.setImageBitmap(GlobalUtil.getBitmapFromMemCache(b.getString("imgUrl")));
				} else if (b.getString("position").equals("right15")) {
					bottomR.setImageBitmap(GlobalUtil.getBitmapFromMemCache(b.getString("imgUrl")));
				}

			}

		}

	};

	public void requestSilde() {

		threadUtil = new ThreadUtil(handlerSlide);
		// The slide ad request asks for position 1; its reply goes to handlerSlide.
		threadUtil.doStartRequest(true, "position=1", hashMap, this, false);

	}

	public void requestGoodsCategory() {

		threadUtil = new ThreadUtil(handlerGoodsCategory);
		threadUtil.doStartRequest(false, "goodsCategory", hashMap, this, true);

	}

	public void requestHomeBrand() {

		threadUtil = new ThreadUtil(handlerHomeBrand);
		// Three requests share one handler, so their replies may arrive in any order.
		threadUtil.doStartRequest(true, "position=13", hashMap, this, false);
		threadUtil = new ThreadUtil(handlerHomeBrand);
		threadUtil.doStartRequest(true, "position=14", hashMap, this, false);
		threadUtil = new ThreadUtil(handlerHomeBrand);
		threadUtil.doStartRequest(true, "position=15", hashMap, this, false);

	}

	/**
	 * 
	 * 图片轮换任务
	 * 
	 *
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			// Runs on the executor thread and only posts a message, so the pager itself changes on
			// the main thread. With 3 ads and currentItem 2, (2 + 1) % 3 gives 0 and the pager
			// wraps to the first ad.
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// 广告图片尚未加载时跳过，避免除以零使任务终止
				if (listItem.size() > 0) {
					currentItem = (currentItem + 1) % listItem.size();
					handler.obtainMessage().sendToTarget();
				}
			}
		}

	}

	@Override
	protected void onStart() {
		// A new executor is needed on each start because onStop shuts the previous one down. The
		// first tick comes after 1 second, then one every 3 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stops further ticks while the screen is not visible.
		scheduledExecutorService.shutdown();
		super.onStop();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity closes only through the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("你确定退出吗？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					finish();
					// After finish, the process is terminated outright.
					System.exit(0);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();

	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 on the filter for MESSAGE_RECEIVED_ACTION broadcasts.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The push message becomes the service's title and the extras go under "json"; the
			// new-task flag is set on this intent too.
			Intent intent1 = new Intent(HomeActivity.this, FloatingWindowService.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.putExtra(KEY_TITLE, intent.getStringExtra(KEY_MESSAGE));
			intent1.putExtra("json", intent.getStringExtra(KEY_EXTRAS));
			startService(intent1);
			String messge = intent.getStringExtra(KEY_MESSAGE);
			String extras = intent.getStringExtra(KEY_EXTRAS);
			// Builds text such as "message : hi\n"; the extras line is added only when
			// ExampleUtil.isEmpty returns false.
			StringBuilder showMsg = new StringBuilder();
			showMsg.append("message : " + messge + "\n");
			if (!ExampleUtil.isEmpty(extras)) {
				showMsg.append("extras : " + extras + "\n");
			}
			setCostomMsg(showMsg.toString());
		}
	}

	/** 推送标签：用户类型 */
	private void setTag() {
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		Set<String> tags = new HashSet<String>();
		// The user type stored at login becomes a tag, for example "type2", or "type0" when none
		// is stored.
		tags.add("type" + sp.getInt("type", 0));
		JPushInterface.setAliasAndTags(this, null, tags);
	}

	/** 推送别名：登录用户的id */
	private void setAlias() {
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// The alias is "user" plus the stored id, or "user0" when no id is stored.
		JPushInterface.setAliasAndTags(this, "user" + sp.getInt("id", 0), null);
	}

	private void setCostomMsg(String msg) {
		// Shows the text only when a target field is present; otherwise the message is dropped.
		if (null != msgText) {
			msgText.setText(msg);
			msgText.setVisibility(android.view.View.VISIBLE);
		}
	}

}
