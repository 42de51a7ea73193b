package com.welvivo.android.base;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.welvivo.android.MessageService;
import com.welvivo.android.R;
import com.welvivo.android.activity.HomeActivity;
import com.welvivo.android.activity.KindActivity;
import com.welvivo.android.activity.MyActivity;
import com.welvivo.android.activity.OrderActivity;
import com.welvivo.android.activity.ShopActivity;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.LocationPost;
import com.welvivo.android.util.PollingUtils;
import com.welvivo.android.util.ThreadUtil;
import com.welvivo.android.util.UpdateManager;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class MainActivity extends TabActivity implements AMapLocationListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		PollingUtils.startPollingService(this, 5, MessageService.class,
				"com.example.service.PollingService");
		share = getSharedPreferences("editor", Context.MODE_PRIVATE);
		edit = share.edit();
		edit.putString("edit", "jiulide_v10.apk");
		edit.commit();
		mainactivity = this;
		checkVersion();
		initJpush();
		initView();
		main_tab_new_message = (TextView) findViewById(R.id.main_tab_new_message);
		SharedPreferences sp = getSharedPreferences("loginInfo",
				Context.MODE_PRIVATE);
		int userId = sp.getInt("id", 0);
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("userId", userId + "");
		params.addQueryStringParameter("pageNum", "1");
		params.addQueryStringParameter("pageSize", "1");
		String url = "http://www.shop.example/interface/usermessagelist?shop_code=YOUR_SHOP_CODE&shop_pwd=YOUR_SHOP_PASSWORD";
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String str = responseInfo.result;
						try {
							org.json.JSONObject jsonObject = new org.json.JSONObject(str);
							String datas = jsonObject.getString("data");
							java.util.List<com.welvivo.android.bean.Message> messages = JSON
									.parseArray(datas,
											com.welvivo.android.bean.Message.class);
							// 没有消息时不显示红点
							if (messages.isEmpty()) {
								return;
							}
							com.welvivo.android.bean.Message message = messages.get(0);
							String isRead = message.getIsRead();
							if ("N".equals(isRead)) {
								badgeView.show();
								isopen = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		SharedPreferences shopInfos = getSharedPreferences("shopInfo"
				+ sp.getInt("id", 0), MODE_PRIVATE);
		int goodsSum = shopInfos.getInt("goodsSum", 0);
		if (goodsSum > 0) {
			main_tab_new_message.setVisibility(View.VISIBLE);
			main_tab_new_message.setText(goodsSum + "");
		}
		tabHost = getTabHost();
		bundle = new Bundle();
		intent = new Intent().setClass(this, HomeActivity.class).putExtras(
				bundle);
		TabHost.TabSpec spec = tabHost.newTabSpec("首页").setIndicator("首页")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, KindActivity.class).putExtras(
				bundle);
		spec = tabHost.newTabSpec("分类").setIndicator("分类").setContent(intent);
		tabHost.addTab(spec);		
		if((getIntent() != null)&&(getIntent().getExtras()!=null)){
			bundle.putString("id", getIntent().getExtras().getString("id"));
		}
		intent = new Intent().setClass(this, OrderActivity.class).putExtras(
				bundle);

		spec = tabHost.newTabSpec("订单足迹").setIndicator("订单足迹")
				.setContent(intent);
		tabHost.addTab(spec);
		bundle.putInt("srcValue", 0);
		intent = new Intent().setClass(this, ShopActivity.class).putExtras(
				bundle);
		spec = tabHost.newTabSpec("购物车").setIndicator("购物车").setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MyActivity.class).putExtras(bundle);
		bundle.putBoolean("isopen", isopen);
		spec = tabHost.newTabSpec("我的").setIndicator("我的").setContent(intent);
		tabHost.addTab(spec);
		RadioGroup radioGroup = (RadioGroup) this
				.findViewById(R.id.main_tab_group);
		try{
			tabHostValue = (Integer)getIntent().getSerializableExtra("tabHostValue");
		}catch(Exception e){
		}
		tabHost.setCurrentTab(tabHostValue);
		switch (tabHostValue) {
		case 0:
			radioButton = (RadioButton) findViewById(R.id.main_tab_home);
			break;
		case 1:
			radioButton = (RadioButton) findViewById(R.id.main_tab_kind);
			break;
		case 2:
			radioButton = (RadioButton) findViewById(R.id.main_tab_order);
			break;
		case 3:
			radioButton = (RadioButton) findViewById(R.id.main_tab_shop);
			break;
		case 4:
			radioButton = (RadioButton) findViewById(R.id.main_tab_my);
			break;
		}
		radioButton.setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences sp = getSharedPreferences("loginInfo",
						MODE_PRIVATE);
				SharedPreferences shopInfos = getSharedPreferences("shopInfo"
						+ sp.getInt("id", 0), MODE_PRIVATE);
				int goodsSum = shopInfos.getInt("goodsSum", 0);
				if (goodsSum > 0) {
					main_tab_new_message.setVisibility(View.VISIBLE);
				} else {
					main_tab_new_message.setVisibility(View.GONE);
				}
				main_tab_new_message.setText(goodsSum + "");
				switch (checkedId) {
				case R.id.main_tab_home:
					tabHost.setCurrentTabByTag("首页");

					break;
				case R.id.main_tab_kind:
					tabHost.setCurrentTabByTag("分类");
					break;
				case R.id.main_tab_order:
					tabHost.setCurrentTabByTag("订单足迹");
					break;
				case R.id.main_tab_shop:
					tabHost.setCurrentTabByTag("购物车");
					ShopActivity shopActivity = (ShopActivity) getLocalActivityManager()
					.getActivity("购物车");
					shopActivity.setListener(new ShopActivity.ChangeListener() {
						@Override
						public void closePoint() {
							main_tab_new_message.setVisibility(View.GONE);
						}
					});
					break;
				case R.id.main_tab_my:
					tabHost.setCurrentTabByTag("我的");
					MyActivity myActivity = (MyActivity) getLocalActivityManager()
							.getActivity("我的");
					if (isopen) {
						myActivity.openPoint();
					} else {
						myActivity.closePoint();
					}
					myActivity.setListener(new MyActivity.ChangeListener() {
						@Override
						public void closePoint() {
							badgeView.hide();
						}
						@Override
						public void openPoint() {
							badgeView.show();				
						}
					});
					break;
				}
			}
		});
	}

	private void initView() {
		tabHost = getTabHost();
		Button button = (Button) findViewById(R.id.bt);
		badgeView = new BadgeView(this, button);
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		boolean logined = sp.getBoolean("logined", false);
		if (logined) {
			remind();
		}
	}

	private void remind() {
		badgeView.setWidth(px2dip(this, 50));
		badgeView.setHeight((px2dip(this, 50)));
		badgeView.setBadgePosition(2);
		badgeView.setBackgroundColor(Color.RED);
		badgeView.setBackgroundResource(R.drawable.point);
	}
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	}  

	public static MainActivity mainactivity;
	@SuppressWarnings("deprecation")
	public static void changeTabNum(int number) {
		if (number > 0) {
			mainactivity.main_tab_new_message.setVisibility(View.VISIBLE);
			mainactivity.main_tab_new_message.setText(number + "");
		} else
			mainactivity.main_tab_new_message.setVisibility(View.GONE);
	}

	private BadgeView badgeView;
	private boolean isopen = false;
	private SharedPreferences share;

	private void initJpush() {
		if (JPushInterface.isPushStopped(this)) {
			JPushInterface.resumePush(this);
		} else {
			JPushInterface.init(this);
		}
	}

	public Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message

		msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				JSONObject jsonObject = (JSONObject) msg.getData()
				.getSerializable("jsonObject");
				if (jsonObject == null)
					Toast.makeText(getBaseContext(), "当前网络已断开！", Toast.LENGTH_SHORT)
					.show();
				else if (jsonObject != null) {
					String string = jsonObject.getString("status");
					if (string.equals("1")) {
						String string2 = jsonObject.getString("versionurl");
						String[] stt = string2.split("/");
						if (StringUtils.equals(stt[2], share.getString("edit",
								""))) {
							Log.i("++++++++++++++++++", stt[2]);
							break;
						}
						Log.i("++++++++++++++++++", stt[2]);
						mUpdateManager = new UpdateManager(MainActivity.this,
								"http://" + string2, stt[2]);
						mUpdateManager.checkUpdateInfo();
						share = getSharedPreferences("editor", MODE_PRIVATE);
						edit = share.edit();
						edit.putString("edit", stt[2]);
						edit.commit();
					}
				} else {
					Log.i("++++++++++++++++++", "++++++++++++++++++");
				}
				break;
			}
		}
	};
	private ThreadUtil thread;

	private void checkVersion() {
		thread = new ThreadUtil(myhandler);
		String encrypt = DesUtil.encrypt((share.getString("edit", "")),
		"CHANGEME");
		HashMap<String, String> has = new HashMap<String, String>();
		has.put("versionname", encrypt);
		thread.doStartRequest(false, "takevfile", has, this, false);
	}

	private UpdateManager mUpdateManager;
	private LocationManagerProxy mLocationManagerProxy;
	int tabHostValue = 0;
	private RadioButton radioButton;
	private TextView main_tab_new_message;
	private TabHost tabHost;
	private Intent intent;
	private Bundle bundle;
	private SharedPreferences.Editor edit;
	private Boolean fag;

	/**
	 * 初始化定位
	 */
	private void initLocation() {

		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationData(
				LocationProviderProxy.AMapNetwork, -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);

	}

	/**
	 * 删除定位
	 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {

		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode()==0) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			SharedPreferences sp = getSharedPreferences("loginInfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lng", geoLng+"");
			editor.putString("lat", geoLat+"");
			editor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 初始化定位
		initLocation();
		LocationPost.activity = this;
		Intent postLoc = new Intent("postService");
		startService(postLoc);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 删除定位
		stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 删除定位
		stopLocation();
	}
}
