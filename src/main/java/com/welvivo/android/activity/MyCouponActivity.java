/*
 * Lists the logged-in user's coupons page by page, redeems an entered code for a coupon, transfers
 * a coupon to a phone number and, when started with an orderMoney extra, returns a chosen usable
 * coupon to the caller. Each server call fills a parameter map and hands it to a ThreadUtil bound
 * to one handler, which reads a fastjson JSONObject from the message bundle under "jsonObject".
 * The list handler fills the shared data list; the redeem and transfer handlers show a result
 * dialog whose button reloads page one. pageNum is shared: refresh sets it to 1, load-more
 * increments it, and the list handler uses it to replace or append.
 */
package com.welvivo.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.bean.Coupon;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;
import com.welvivo.android.view.RefreshListView;
import com.welvivo.android.view.RefreshListView.OnRefreshListViewLoadDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MyCouponActivity extends BaseActivity implements OnItemClickListener,OnRefreshListViewLoadDataListener {

	private RefreshListView lv;
	private MyAdapter adapter;
	/**
	 * Parameter map for coupon list requests only; initdata clears it each time, so filters from
	 * an earlier call never carry over.
	 */
	private HashMap<String, String> hashMap=new HashMap<String, String>();
	/**
	 * Page requested by the next initdata call; the list handler replaces data when it is 1 and
	 * appends otherwise.
	 */
	private int pageNum=1;
	private int pageSize=10;
	/**
	 * Backing list of MyAdapter, shared by the list handler, the adapter and the refresh
	 * callbacks.
	 */
	private List<Coupon> data=new ArrayList<Coupon>();
	protected boolean hashNext;
	private String goodsId;
	private String seriesId;
	/**
	 * Comes from the launching intent; when non-null it is sent as a filter and also makes
	 * onItemClick return the tapped coupon.
	 */
	private String orderMoney;
	private EditText et_coupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		// All three extras may be absent, and each stays null in that case.
		orderMoney=getIntent().getStringExtra("orderMoney");
		seriesId=getIntent().getStringExtra("seriesId");
		goodsId=getIntent().getStringExtra("goodsId");
		// init must run before initdata, because a reply reaches initView, which uses lv.
		init();
		initdata();
		
	}

	private void initdata() {
		// The user id comes from the "loginInfo" preferences and falls back to 0 when no id is
		// stored there.
		SharedPreferences sp=getSharedPreferences("loginInfo", MODE_PRIVATE);
		ThreadUtil util=new ThreadUtil(handler);
		hashMap.clear();
		hashMap.put("userId", sp.getInt("id", 0)+"");
		hashMap.put("pageNum", pageNum+"");
		hashMap.put("pageSize", pageSize+"");
		// Each optional filter is sent only when its intent extra was present.
		if(orderMoney!=null) {
			hashMap.put("orderMoney", orderMoney);
		}
		if(seriesId!=null) {
			hashMap.put("seriesId", seriesId);
		}
		if(goodsId!=null) {
			hashMap.put("goodsId", goodsId);
		}
		// The reply is delivered to handler, not returned here.
		util.doStartRequest(false, "mysecurity", hashMap, this, true);
	}

	private void init() {
		// The redeem header is inflated separately, so et_coupon and bt_convert are looked up in v
		// rather than in the activity layout.
		View v=View.inflate(this, R.layout.activity_coupon_header, null);
		lv=(RefreshListView) findViewById(R.id.lv);
		lv.addExtraHeader(v);
		ImageView back=(ImageView) findViewById(R.id.back);
		TextView tv_rule=(TextView) findViewById(R.id.tv_rule);
		et_coupon=(EditText) v.findViewById(R.id.et_coupon);
		Button bt_convert=(Button) v.findViewById(R.id.bt_convert);
		bt_convert.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCoupon();
				
			}
		});
		//添加点击事件
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves with RESULT_OK and no extras, so the caller cannot tell this from a
				// cancelled pick except by the missing "number" extra.
				setResult(RESULT_OK);
				finish();
				
			}
		});
		tv_rule.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(MyCouponActivity.this, "您可以使用优惠券抵扣现金。", Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}

	/**
	 * Only what == 1 is handled; any other message is ignored, so a failed request leaves the list
	 * as it was.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bundle data2=msg.getData();
				JSONObject jsonObject=(JSONObject) data2.getSerializable("jsonObject");
				// The fastjson object is serialized and parsed again with org.json only to read
				// the "data" field as a string for JSON.parseArray.
				String str=jsonObject.toJSONString();
				org.json.JSONObject o;
				try {
					o = new org.json.JSONObject(str);
					String data=o.getString("data");
					List<Coupon> list=JSON.parseArray(data, Coupon.class);
					// Page one replaces the whole list; later pages are appended, so page 3 after
					// pages 1 and 2 adds its coupons after the first twenty.
					if(pageNum==1) {
						MyCouponActivity.this.data.clear();
						MyCouponActivity.this.data.addAll(0, list);
					}else {
					MyCouponActivity.this.data.addAll(list);
					}
					// A JSONException skips this call, so nothing is redrawn for a reply without a
					// "data" field.
					initView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
	
			}//end switch
		};
	};

	protected void initView() {
		// The adapter and the click and paging listeners are created once, on the first successful
		// reply; before that, taps and pull gestures reach no listener here.
		if(adapter == null){
			adapter=new MyAdapter();
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			lv.setOnRefreshListViewLoadDataListener(this);
		}
			//如果适配器不为空，则通知适配器数据发生变化
			
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * Reads the activity's data list directly, so any change to data shows only after
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
		
			return data.size();
		}

		@Override
		public Object getItem(int position) {
		
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
		
			// Every row reports id 0, so onItemClick works from the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			final ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, avoiding repeated findViewById
			// calls.
			if(convertView != null){
				v=convertView;
				holder=(ViewHolder) v.getTag();
			}else{
				 v=View.inflate(MyCouponActivity.this, R.layout.activity_coupon_item, null);
				
				holder=new ViewHolder();
				holder.tv_number=(TextView) v.findViewById(R.id.tv_number);
				holder.tv_time=(TextView) v.findViewById(R.id.tv_time);
				holder.bt_attorn=(Button) v.findViewById(R.id.bt_attorn);
				holder.tv_title=(TextView) v.findViewById(R.id.tv_title);
				holder.tv_isuse=(TextView) v.findViewById(R.id.tv_isuse);
				holder.tv_price=(TextView) v.findViewById(R.id.tv_price);
				holder.tv_content=(TextView) v.findViewById(R.id.tv_content);
				holder.ll_bg=(LinearLayout) v.findViewById(R.id.ll_bg);
				v.setTag(holder);
			}
			final Coupon coupon=(Coupon) adapter.getItem(position);
			holder.tv_number.setText(coupon.getSecurityMoney()+"");
			String invalidTime=coupon.getInvalidTime();
			// Only the text before the first space of the invalid time is shown.
			String string2=invalidTime.split(" ")[0];
			holder.tv_time.setText(string2);
			holder.tv_title.setText(coupon.getSecurityName());
			holder.tv_price.setText("满"+coupon.getFullMoney()+"减"+coupon.getSecurityMoney());
			holder.tv_content.setText(coupon.getSeriesName());
			//当isUse为Y时显示为已使用
			if("Y".equals(coupon.getIsUse())) {
				holder.ll_bg.setBackgroundResource(R.drawable.coupon);
				holder.tv_isuse.setText("已使用");
				holder.tv_isuse.setVisibility(View.VISIBLE);
				holder.bt_attorn.setEnabled(false);
				holder.tv_price.setTextColor(0x88000000);
			}
			if("N".equals(coupon.getIsUse())) {
				holder.ll_bg.setBackgroundResource(R.drawable.new_coupon);
				holder.tv_isuse.setVisibility(View.INVISIBLE);
				holder.bt_attorn.setEnabled(true);
				holder.tv_price.setTextColor(0xff0000ff);
			}
			if("Y".equals(coupon.getIsInvalid())) {
				holder.ll_bg.setBackgroundResource(R.drawable.coupon);
				holder.tv_isuse.setVisibility(View.VISIBLE);
				holder.tv_isuse.setText("已过期");
				holder.bt_attorn.setEnabled(false);
				holder.tv_price.setTextColor(0x88000000);
			}
			
			// A new listener is set each time a row is bound, so a recycled row always transfers
			// the coupon it now shows.
			holder.bt_attorn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("test", "点击了转让");
					View contentView=View.inflate(MyCouponActivity.this, R.layout.activity_coupon_attorn, null);
					AlertDialog.Builder builder=new AlertDialog.Builder(MyCouponActivity.this);
					final AlertDialog dialog=builder.create();
					dialog.setView(contentView, 0, 0, 0, 0);
					Button bt_ok=(Button) contentView.findViewById(R.id.bt_ok);
					Button bt_cancel=(Button) contentView.findViewById(R.id.bt_cancel);
					final EditText et_phone=(EditText) contentView.findViewById(R.id.et_phone);
					bt_ok.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String string=et_phone.getText().toString();
							// The transfer sends the coupon id and the typed phone number; the
							// reply goes to giveHandler.
							ThreadUtil util=new ThreadUtil(giveHandler);
							String id=coupon.getId();
							// hashMapForAttorn is reused, and both keys are overwritten on each
							// transfer.
							hashMapForAttorn.put("id", id);
							hashMapForAttorn.put("phone", string);
							util.doStartRequest(false, "getsecurities", hashMapForAttorn, MyCouponActivity.this, true);
							// The dialog closes at once, before the reply; the result appears in a
							// new dialog from giveHandler.
							dialog.dismiss();
							
						}
					});
						
					//点击取消，dialog随之消失
						bt_cancel.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								
							}
						});
					
					dialog.show();
					
				}
			});
			return v;
		}

		
		
	}
	/**
	 * Holds the row's child views so that recycled rows can be bound without lookups.
	 */
	private class ViewHolder{
		TextView tv_number,tv_time,tv_title,tv_content,tv_isuse,tv_price;
		Button bt_attorn;
		LinearLayout ll_bg;
	}
	//兑换按钮点击事件
	protected void getCoupon() {
		SharedPreferences sp=getSharedPreferences("loginInfo", MODE_PRIVATE);
		String string=et_coupon.getText().toString();
		ThreadUtil util=new ThreadUtil(handlerForConvert);
		// The typed code is encrypted with DesUtil before sending; the user id is sent as plain
		// text.
		hashMapForConvert.put("checkNum", DesUtil.encrypt(string, "YOUR_KEY"));
		hashMapForConvert.put("userId", sp.getInt("id", 0)+"");
		util.doStartRequest(false, "securityhave", hashMapForConvert, this, true);
		
		
	}
	
	
	/**
	 * Each message builds and shows a new dialog. The status is kept in a field so that the button
	 * listener can read it after handleMessage returns.
	 */
	private Handler handlerForConvert=new Handler(){
		private String string;

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			AlertDialog.Builder builder=new AlertDialog.Builder(MyCouponActivity.this);
			switch (msg.what) {
			case 1:
				Bundle data=msg.getData();
				JSONObject jsonObject=(JSONObject) data.getSerializable("jsonObject");
				 string=jsonObject.get("status").toString();
				// Status "1" and "3" set titles; any other status leaves the dialog untitled.
				if("1".equals(string)) {
				builder.setTitle("成功兑换");
				}else if("3".equals(string)) {
					builder.setTitle("验证码不正确");
				}
				
				break;
			case 2:
				builder.setTitle("兑换失败");
				break;

			default:
				break;
			}
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a successful redemption reloads from page one, which then replaces the
					// list.
					if("1".equals(string)) {
						if(string!=null) {
							pageNum=1;
							initdata();
						}
					}
					
				}
			});
			
			builder.show();
		};
	};

	private HashMap<String, String> hashMapForConvert=new HashMap<String, String>();

	private HashMap<String, String> hashMapForAttorn=new HashMap<String, String>();
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(orderMoney!=null) {
			//通过setResult方法传递数据
			Coupon c = (Coupon) adapter.getItem(position-1);
			// Used or expired coupons are refused with a toast, and the activity stays open.
			if("Y".equals(c.getIsUse()) || "Y".equals(c.getIsInvalid())){
				Toast.makeText(this, "该代金卷无法使用", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data=new Intent();
			// The caller receives the coupon amount as a string under "number" and its id under
			// "Secu_id".
			data.putExtra("number", c.getSecurityMoney()+"");
			data.putExtra("Secu_id", c.getId());
			setResult(RESULT_OK,data);
			finish();
		}
	
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends like the back image: RESULT_OK and no extras.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Only what == 1 is handled; other messages show no dialog.
	 */
	private Handler giveHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				
				Bundle data =msg.getData();
				JSONObject jsonObject=(JSONObject) data.getSerializable("jsonObject");
				
				String string=jsonObject.get("status").toString();
				Log.i("test",string);
				AlertDialog.Builder builder=new AlertDialog.Builder(MyCouponActivity.this);
				
				if("1".equals(string)) {
					builder.setTitle("成功转让给该用户");
				}else if("3".equals(string)) {
					builder.setTitle("转让的用户不存在");
				}else if("4".equals(string)) {
					builder.setTitle("该代金劵不存在或无效或已使用");
				}
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Any status, successful or not, reloads page one when the dialog button is
					// pressed.
					pageNum=1;
					initdata();
					dialog.dismiss();
					adapter.notifyDataSetChanged();
				}
			});
				
			builder.show();
				break;
			}
		};
	};

	@Override
	public void addHeaderData() {
		// Refresh starts again from page one and empties the list first, so it stays empty until
		// the reply arrives.
		pageNum = 1;
		if (data != null) {
			data.clear();
		}
			initdata();
			lv.hideHeader(true);
		
	}

	@Override
	public void addFooterData() {
		// pageNum is incremented before the request, and a failed reply does not undo this, so the
		// next load-more asks for the page after it.
		pageNum++;
		initdata();
		lv.hideFooter();
		
	}
	
	
}
