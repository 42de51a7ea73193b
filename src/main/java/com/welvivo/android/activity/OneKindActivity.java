/*
 * Shows a list of goods, either for a category id or for a search keyword, fetched page by page
 * through ThreadUtil and drawn by OneKindAdapter from the shared listItem. Requests start from
 * onCreate, the three sort tabs, pull-to-refresh, load-more, and onResume after a visit to
 * DivKindActivity. Each reply reaches handlerGoodslists, which resets listItem on page 1, appends
 * rows and starts ImgLoadThread, whose handlerImg repaints the list. The fields page, rankType and
 * hashNext carry the paging position, sort order and whether another page may exist across all
 * these paths.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.BaseListView;
import com.welvivo.android.base.OneKindAdapter;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ImgLoadThread;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class OneKindActivity extends BaseActivity{
	
	/**
	 * Shared by both click handlers, and the same bundle collects both cid and goodsInfo, so each
	 * target activity receives every key put so far.
	 */
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	OneKindAdapter adapter;
	BaseListView listView;
	ImageView back;
	TextView showDiv,kindTitle;
	
	/**
	 * Read from the launch extras and used only when keyword is null.
	 */
	private int cid;
	/**
	 * Null selects category mode (goodslists); any other value selects search mode (listsKeyword).
	 */
	private String keyword;
	/**
	 * Header text, taken from the keyword or, in category mode, from the first received item's
	 * category field.
	 */
	private String kindTitleText;
	/**
	 * Image URLs of the most recently received page only, handed to ImgLoadThread.
	 */
	private String[] imgs;
	/**
	 * One-based; a reply for page 1 replaces listItem instead of appending to it.
	 */
	private int page = 1;
	private RadioButton kind_tab_xinpin,kind_tab_jiage,kind_tab_dushu;
	ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();
	/**
	 * True only after opening the filter screen, so onResume refetches on return from there and
	 * not on return from the detail screen.
	 */
	private boolean flag = false;
	/**
	 * Sort code sent as rankType: "0" new items tab, "1" price with the up icon, "2" price with
	 * the down icon, "3" dushu tab.
	 */
	private String rankType = "0";
	/**
	 * Cleared when a page brings fewer than 10 goods or the reply has code 2, which stops onLoad
	 * from asking for more.
	 */
	private boolean hashNext = true;
	private ThreadUtil threadUtil;
	/**
	 * Reused by every request; entries are overwritten but never removed, so keys from an earlier
	 * call stay in later requests.
	 */
	private HashMap<String,String> hashMap = new HashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_kind_activity);
		kindTitle = (TextView)findViewById(R.id.kind_title);
		SharedPreferences sp = getSharedPreferences("sxInfo",MODE_PRIVATE);
		// Clears any stored filter choices, so requestGoodslists starts with every filter id at
		// its default "0".
		sp.edit().clear().commit();
		listView = (BaseListView)findViewById(R.id.listView);
		// getExtras() must not be null here, or onCreate throws.
		cid = getIntent().getExtras().getInt("cid");
		keyword = getIntent().getExtras().getString("keyword");
		if(getNetworkStatus()){
			if(keyword==null){
				requestGoodslists(cid, page);
			}else{
				kindTitleText = keyword;
				listsKeyword();
			}
		}else{
			Toast.makeText(OneKindActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
		}
		
		// 设置下拉刷新监听
		listView.setOnRefreshListener(new ThisOnRefreshListener());
		adapter = new OneKindAdapter(OneKindActivity.this,listItem);
		listView.setAdapter(adapter);
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();				
			}
		});
		
		showDiv = (TextView)findViewById(R.id.showdiv);
		// Search mode hides the filter entry.
		if(StringUtils.isNotEmpty(keyword)){
			showDiv.setVisibility(View.INVISIBLE);
		}
		showDiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences sp = getSharedPreferences("sxInfo",MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Resetting sx to false means onResume refetches only if sx is true again when
				// this screen returns.
				editor.putBoolean("sx", false);
				editor.commit();
				flag = true;
				intent = new Intent();
				bundle.putInt("cid", cid);
				intent.setClass(OneKindActivity.this, DivKindActivity.class).putExtras(bundle);
				startActivity(intent);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long arg3) {
				flag = false;
				// 商品详情页面
				bundle.putString("goodsInfo", (String)listItem.get(position-1).get("goodsInfo"));
				intent.setClass(OneKindActivity.this, DetailKindActivity.class).putExtras(bundle);
				startActivity(intent);				
			}
		});
		
		// 上新
		kind_tab_xinpin = (RadioButton)findViewById(R.id.kind_tab_xinpin);
		kind_tab_xinpin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Every tab jumps to the top, allows paging again and reloads from page 1 with the
				// new sort.
				listView.setSelection(0);
				hashNext = true;
				// Dims the icon of whichever tab was active before this one takes over.
				if(rankType.equals("3")){
					Drawable drawable = getResources().getDrawable(R.drawable.hot_dark);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_dushu.setCompoundDrawables(drawable, null, null, null);
				}else if(rankType.equals("1") || rankType.equals("2")){
					Drawable drawable = getResources().getDrawable(R.drawable.price_dark);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_jiage.setCompoundDrawables(drawable, null, null, null);
				}
				Drawable drawable = getResources().getDrawable(R.drawable.new_product_gray);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				kind_tab_xinpin.setCompoundDrawables(drawable, null, null, null);
				rankType = "0";
				page = 1;
				if(keyword==null){
					requestGoodslists(cid,page);
				}else{
					listsKeyword();
				}
			}
		});
		
		// 价格
		kind_tab_jiage = (RadioButton)findViewById(R.id.kind_tab_jiage);
		kind_tab_jiage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				listView.setSelection(0);
				hashNext = true;
				// Repeated clicks toggle direction: starting from "0", the first click gives "1"
				// (up), the second "2" (down), the third "1" again.
				if(rankType.equals("1")){
					Drawable drawable = getResources().getDrawable(R.drawable.price_light_down);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_jiage.setCompoundDrawables(drawable, null, null, null);
					rankType = "2";
				}else{
					if(rankType.equals("0")){
						Drawable drawable = getResources().getDrawable(R.drawable.new_product_normal);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						kind_tab_xinpin.setCompoundDrawables(drawable, null, null, null);
					}else if(rankType.equals("3")){
						Drawable drawable = getResources().getDrawable(R.drawable.hot_dark);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						kind_tab_dushu.setCompoundDrawables(drawable, null, null, null);
					}
					Drawable drawable = getResources().getDrawable(R.drawable.price_light_up);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_jiage.setCompoundDrawables(drawable, null, null, null);
					rankType = "1";
				}
				page = 1;
				if(keyword==null){
					requestGoodslists(cid,page);
				}else{
					listsKeyword();
				}
			}
		});
		
		// 读数
		kind_tab_dushu = (RadioButton)findViewById(R.id.kind_tab_dushu);
		kind_tab_dushu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				listView.setSelection(0);
				hashNext = true;
				// Same dimming step as the other tabs, then this tab lights up with code "3".
				if(rankType.equals("0")){
					Drawable drawable = getResources().getDrawable(R.drawable.new_product_normal);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_xinpin.setCompoundDrawables(drawable, null, null, null);
				}else if(rankType.equals("1") || rankType.equals("2")){
					Drawable drawable = getResources().getDrawable(R.drawable.price_dark);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					kind_tab_jiage.setCompoundDrawables(drawable, null, null, null);
				}
				Drawable drawable = getResources().getDrawable(R.drawable.hot_light);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				kind_tab_dushu.setCompoundDrawables(drawable, null, null, null);
				rankType = "3";
				page = 1;
				if(keyword==null){
					requestGoodslists(cid,page);
				}else{
					listsKeyword();
				}
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences sp = getSharedPreferences("sxInfo",MODE_PRIVATE);
		// Both conditions are needed; sx alone could be left over from an earlier filter visit
		// after flag was reset by a detail click.
		if(flag && sp.getBoolean("sx", false)){
			if(getNetworkStatus()){
				page = 1;
				requestGoodslists(cid,page);
			}else{
				Toast.makeText(OneKindActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handlerGoodslists = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if(page==1){
					listItem.clear();
				}
				JSONObject jsonObject = (JSONObject)msg.getData().getSerializable("jsonObject");
				String goods = jsonObject.get("goods").toString();
				JSONArray jsonArr = JSONArray.parseArray(goods);
				// A short page is taken as the last one: 7 items clears hashNext, while exactly 10
				// leaves it set, so one more load is attempted.
				if(jsonArr.size()<10){
					hashNext = false;
				}
				imgs = new String[jsonArr.size()];
				for(int i=0;i<jsonArr.size();i++){
					String title = (String)jsonArr.getJSONObject(i).get("title");
					String price = (String)jsonArr.getJSONObject(i).get("price");
					String origin = (String)jsonArr.getJSONObject(i).get("origin");
					String imgUrl = (String)jsonArr.getJSONObject(i).get("img_url");
					imgUrl = GlobalUtil.convertImgUrl(imgUrl);
					imgs[i] = imgUrl;
					// Only the first item's category is used, and only while no title is set yet.
					if(kindTitleText==null){
						kindTitleText = (String)jsonArr.getJSONObject(i).get("category");
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image_infoIcon", imgUrl);
					map.put("text_name", title);
					map.put("text_content", "￥"+price);
					map.put("text_product", "产地："+origin);
					// The whole item JSON is kept as a string and later passed to the detail
					// screen.
					map.put("goodsInfo", jsonArr.getJSONObject(i).toJSONString());
					listItem.add(map);
				}
				ImgLoadThread imgLoadThread = new ImgLoadThread(imgs,handlerImg);
				imgLoadThread.start();
				kindTitle.setText(kindTitleText);
				adapter.notifyDataSetChanged();
				
				// The empty background task defers loadComplete to onPostExecute, after the
				// adapter has been notified.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// 控制底部加载状态
						listView.loadComplete();
					}
					
				}.execute();
				break;
			case 2:
				// On page 1 the list is emptied; on later pages the rows already shown stay.
				hashNext = false;
				if(page==1){
					listItem.clear();
				}
				adapter.notifyDataSetChanged();
				Toast.makeText(OneKindActivity.this, "无更多商品", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	/**
	 * Reads the four filter ids from preferences, using "0" for any that are absent, then fills
	 * the shared request map.
	 */
	public void requestGoodslists(int cid,int page){
		SharedPreferences sp = getSharedPreferences("sxInfo",MODE_PRIVATE);
		
		String useType = sp.getString("id0", null);
		String smellType = sp.getString("id1", null);
		String fieldType  = sp.getString("id2", null);
		String priceType = sp.getString("id3", null);
		
		if(useType == null){
			useType = "0";
		}
		if(smellType == null){
			smellType = "0";
		}
		if(fieldType == null){
			fieldType = "0";
		}
		if(priceType == null){
			priceType = "0";
		}
		// Only priceType goes through DesUtil.encrypt; the other filters are sent as stored.
		priceType = DesUtil.encrypt(priceType, "CHANGEME");
		threadUtil = new ThreadUtil(handlerGoodslists);
		hashMap.put("cid", cid+"");
		hashMap.put("page", page+"");
		hashMap.put("useType", useType);
		hashMap.put("smellType", smellType);
		hashMap.put("fieldType", fieldType);
		hashMap.put("priceType", priceType);
		hashMap.put("rankType", rankType);
		// The reply is delivered to handlerGoodslists.
		threadUtil.doStartRequest(false,"goodslists",hashMap,OneKindActivity.this,true);
	}
	
	/**
	 * Uses the page field, not a parameter, and sends the keyword through DesUtil.encrypt.
	 */
	private void listsKeyword(){
		kindTitle.setText(keyword);
		threadUtil = new ThreadUtil(handlerGoodslists);
		hashMap.put("page", page+"");
		hashMap.put("keyword", DesUtil.encrypt(keyword, "CHANGEME"));
		hashMap.put("rankType", rankType);
		threadUtil.doStartRequest(false,"listsKeyword",hashMap,OneKindActivity.this,true);
	}
	
	@SuppressLint("HandlerLeak")
	Handler handlerImg = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			int cl = bundle.getInt("cl");
			if(cl==0){
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * listView 下拉刷新
	 */
	public class ThisOnRefreshListener implements BaseListView.OnRefreshListener {
		@Override
		public void onRefresh() {
			// A refresh always restarts at page 1 and allows paging again, in the same mode the
			// screen was opened in.
			if(getNetworkStatus()){
				hashNext = true;
				page=1;
				if(keyword==null){
					requestGoodslists(cid,page);
				}else{
					kindTitleText = keyword;
					listsKeyword();
				}
			}else{
				Toast.makeText(OneKindActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
			}
			
			// The refresh header is closed even when there is no network and no request was sent.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// 控制顶部下拉刷新的布局
					listView.onRefreshComplete();
				}
				
			}.execute();
		}
		
		@Override
		public void onLoad() {
			if(getNetworkStatus()){
				if(hashNext){
					// Advances page before the request, so a reply for page 2 or later is appended
					// to listItem.
					page++;
					if(keyword==null){
						requestGoodslists(cid,page);
					}else{
						kindTitleText = keyword;
						listsKeyword();
					}
				}else{
					// The notice shows only past 10 rows; a single short page of 7 items ends
					// silently.
					if(listItem.size()>10){
						Toast.makeText(OneKindActivity.this, "无更多商品", Toast.LENGTH_LONG).show();
					}
				}
			}else{
				Toast.makeText(OneKindActivity.this, "请检查网络状态", Toast.LENGTH_LONG).show();
			}
		}
	}
}
