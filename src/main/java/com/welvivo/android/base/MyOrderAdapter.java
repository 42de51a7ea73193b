/*
 * Binds a list of order maps to rows of an order list and turns row button taps into server
 * requests. getView fills each row from the map at its position. It shows or hides the grab,
 * function and cancel buttons according to the map's "qdButton", "funButton" and "status" entries,
 * and wires click listeners that capture the row position. Grab taps call changeOrder or robOrder,
 * and a confirmed cancel calls tdOrder; each request goes through a ThreadUtil built with one of
 * the Handler fields, whose handleMessage shows a toast and may notify the OnDeleteListioner. The
 * function button stores coordinates in SharedPreferences and reopens MainActivity.
 */
package com.welvivo.android.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrderAdapter extends BaseAdapter {
	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater;
	Context context;
	/**
	 * Optional callback; every handler checks it for null before calling onDelete with "ck", "td"
	 * or "qd".
	 */
	private OnDeleteListioner mOnDeleteListioner; //删除接口
	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner) {
		this.mOnDeleteListioner = onDeleteListioner;
	}
	/**
	 * Set by the grab click just before robOrder and read again by handlerCheck to repeat
	 * robOrder, so it always holds the id from the most recent grab tap on any row.
	 */
	int orderId;
	public MyOrderAdapter(Context context, ArrayList<HashMap<String, Object>> listItem) {
		this.listItem = listItem;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * Carries the bound position into the click listeners created in getView.
	 */
	private class ViewHolder {
		int position;
	}
	Button tdButton;

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// A fresh holder per call, and the listeners below are replaced on every bind, so a
		// recycled row's buttons always act on the position currently shown.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.position = position;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_order_adapter, null);
		}
		// The row view's tag is the order's "id" value.
		convertView.setTag(listItem.get(position).get("id"));
		ImageView image = (ImageView) convertView.findViewById(R.id.goods_img);	
		// The image comes only from the in-memory cache keyed by the "goods_img" string; on a miss
		// the default drawable is shown and nothing is loaded here.
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache((String)listItem.get(position).get("goods_img"));
		
		if(bitmap==null){
			image.setImageResource(R.drawable.goods_default);
		}else{
			image.setImageBitmap(bitmap);
		}
		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText((String)listItem.get(position).get("number"));
		TextView total_money = (TextView) convertView.findViewById(R.id.total_money);
		total_money.setText("￥ "+(String)listItem.get(position).get("total_money"));
		TextView time = (TextView) convertView.findViewById(R.id.time);
		time.setText((String)listItem.get(position).get("time"));
		TextView title = (TextView) convertView.findViewById(R.id.goods_title);
		title.setText((String)listItem.get(position).get("goods_title"));
		
		RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.remarklayout);
		LinearLayout addresslayou = (LinearLayout)convertView.findViewById(R.id.addresslayout);
		//默认隐藏收货地址
		addresslayou.setVisibility(View.GONE);
		//备注信息
		TextView remark = (TextView)convertView.findViewById(R.id.remark);
		// toString needs a non-null "remark" in every map, as the later "status" and "id" reads
		// also need theirs, or a NullPointerException is thrown.
		String strremark = listItem.get(position).get("remark").toString();
		if(strremark!=null){
			remark.setText(strremark);
		}
		
		Button qdButton = (Button) convertView.findViewById(R.id.qdButton);
		
		// Any non-null "qdButton" value shows the grab button, the remark layout and the address;
		// otherwise the button is INVISIBLE, which keeps its space in the layout.
		if(listItem.get(position).get("qdButton")!=null){
			qdButton.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			addresslayou.setVisibility(View.VISIBLE);
			//收货地址
			TextView address = (TextView)convertView.findViewById(R.id.address);
			String str_address=null;
			// A missing "address" is caught here and the address text is simply not set.
			try{
				 str_address = listItem.get(position).get("address").toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(str_address!=null){
				address.setText(str_address);
			}
		}else{
			qdButton.setVisibility(View.INVISIBLE);
		}
		qdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tag holds the raw status code set further down; code "6" sends a change to
				// status 2, any other code grabs the order. Example: status "6" calls
				// changeOrder(id), status "5" calls robOrder with the id parsed as an int, so the
				// id must be numeric.
				if (arg0.getTag().toString().equals("6")){
					changeOrder(listItem.get(viewHolder.position).get("id").toString());
				}else{
					orderId = Integer.parseInt(listItem.get(viewHolder.position).get("id").toString());
					try {
						robOrder(orderId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		TextView status = (TextView)convertView.findViewById(R.id.status);
		Button tdButton= (Button)convertView.findViewById(R.id.tdButton);//退单
		String payStatus = listItem.get(position).get("status").toString();
		// The raw code is stored on the button before payStatus is replaced by a display label,
		// because the click listener compares against the code.
		qdButton.setTag(payStatus);
		// The cancel button starts hidden on every bind and is shown only in the status "6"
		// branch.
		tdButton.setVisibility(View.GONE);
		// Codes 2, 3, 5 and 6 get their own labels; any other code shows the same label as code 3.
		if (payStatus.equals("2")) {
			payStatus = "已出库";
		}else if (payStatus.equals("3")) {
			payStatus = "已签收";
		}else if (payStatus.equals("5")) {
			payStatus = "已分仓";
		}else if (payStatus.equals("6")) {
			payStatus = "已抢单";
			// Login type defaults to 1 when unset, so only an explicitly stored type 0 skips this;
			// otherwise a row with "funButton" gets the grab button relabelled for shipping out
			// and the cancel button shown.
			SharedPreferences sp = this.context.getSharedPreferences("loginInfo", Activity.MODE_PRIVATE);
			if (sp.getInt("type", 1)!=0){
				if (listItem.get(position).get("funButton")!=null){
					qdButton.setVisibility(View.VISIBLE);
					qdButton.setText("出库");
					tdButton.setVisibility(View.VISIBLE);
				}
			}
		}else{
			payStatus = "已签收";
		}
		status.setText(payStatus);
		Button funButton = (Button) convertView.findViewById(R.id.funButton);
		// Both buttons carry the order id as their tag; their listeners read the id back from the
		// tapped view.
		funButton.setTag(listItem.get(position).get("id"));
		tdButton.setTag(listItem.get(position).get("id"));
		// Any non-null "funButton" value shows the function button and the address block.
		if(listItem.get(position).get("funButton")!=null){
			funButton.setVisibility(View.VISIBLE);
			addresslayou.setVisibility(View.VISIBLE);
			//收货地址
			TextView address = (TextView)convertView.findViewById(R.id.address);
			String str_address=null;
			try{
				str_address = listItem.get(position).get("address").toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(str_address!=null){
				address.setText(str_address);
			}
		}else{
			funButton.setVisibility(View.GONE);
		}
		
		funButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				SharedPreferences loginInfo = context.getSharedPreferences("loginInfo", Activity.MODE_PRIVATE);
				// The preferences file name includes the logged-in user id, e.g. id 42 gives
				// "orderLine42"; an unset id gives "orderLine0".
				SharedPreferences orderLine = context.getSharedPreferences("orderLine"+loginInfo.getInt("id", 0), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = orderLine.edit();
				String oId = arg0.getTag().toString();
				editor.putString("id", oId);
				int mposit = viewHolder.position;
				HashMap<String, Object> hsh = listItem.get(mposit);
				
				// toString requires all four coordinate keys in the map.
				String delivery_lat=hsh.get("delivery_lat").toString();
				String delivery_lng=hsh.get("delivery_lng").toString();
				editor.putString("delivery_lat",delivery_lat);
				editor.putString("delivery_lng", delivery_lng);
				
				String order_lat=hsh.get("order_lat").toString();
				String order_lng=hsh.get("order_lng").toString();
				editor.putString("order_lat",order_lat);
				editor.putString("order_lng", order_lng);
				// commit writes synchronously, so the values are stored before MainActivity starts
				// and reads them.
				editor.commit();
				Intent intent = new Intent();
				intent.putExtra("tabHostValue", 2);
				intent.setClass(context, MainActivity.class);
				// Reopens MainActivity on tab 2, clearing activities above it, then finishes the
				// host; context must be an Activity for the cast below.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 context.startActivity(intent);	
				((Activity) context).finish();
			}	
		});
		
		tdButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View arg0) {
				// Non-cancelable dialog; only the positive button calls tdOrder, passing the
				// tapped button so its tag supplies the order id.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("您确定要退单吗？")
				       .setCancelable(false)
				       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   tdOrder(arg0);
				        	   dialog.cancel();
				           }
				       })
				       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}	
		});
		
		return convertView;
	}
	/**
	 * Receives the changeOrder result: what 1 is success, 2 failure; the listener is notified with
	 * "ck" for either outcome.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerChange = new Handler(){			
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					Toast.makeText(context, "出库成功", Toast.LENGTH_SHORT).show();
					if (tdButton!=null){
						tdButton.setVisibility(View.GONE);
					}
				break;
				case 2:
					Toast.makeText(context, "出库失败", Toast.LENGTH_SHORT).show();
				break;
			}
			if(mOnDeleteListioner != null){
				mOnDeleteListioner.onDelete("ck");
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handlerCheck = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					Bundle data = msg.getData();
					JSONObject jsonObject = (JSONObject) data.getSerializable("jsonObject");
					JSONArray jsonArr = JSONArray.parseArray(jsonObject.get("myInfo").toString());
					jsonArr.getJSONObject(0).getIntValue("state");
					robOrder(orderId);
				break;
				case 2:
					Toast.makeText(context, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private SharedPreferences getSharedPrefences(String string, int modePrivate) {
		return null;
	}
	
	/**
	 * Sends the encrypted order id with status "2" to the "changeOrder" action; the outcome goes
	 * to handlerChange.
	 */
	private void changeOrder(String orderId){
		HashMap<String, String> tempParams = new HashMap<String, String>();
		tempParams.put("id", DesUtil.encrypt(orderId,"YOUR_KEY"));
		tempParams.put("status", "2");
		ThreadUtil threadUtil = new ThreadUtil(handlerChange);
		threadUtil.doStartRequest(false,
			"changeOrder",
			tempParams,
			this.context,
			true);
	}
	
	/**
	 * Requests "myInfo" for the logged-in user, encrypting the id and sending the type in plain
	 * text; both default to 0 when unset.
	 */
	private void checkRobOrder() {		
		ThreadUtil threadUtil = new ThreadUtil(handlerCheck);
		SharedPreferences sp = this.context.getSharedPreferences("loginInfo",Activity.MODE_PRIVATE);	
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap
				.put("id", DesUtil.encrypt(sp.getInt("id", 0)+"", "YOUR_KEY"));
		
		hashMap.put("type", sp.getInt("type", 0)+"");
		threadUtil.doStartRequest(false, "myInfo", hashMap,
				this.context, true);
	}
	
	/**
	 * 退单
	 * @param view
	 */
	private void tdOrder(View view) {
		// The order id comes from the view's tag and is encrypted before the "AbandonRobOrder"
		// request; the outcome goes to handlerTd.
		ThreadUtil threadUtil = new ThreadUtil(handlerTd);
		String oId = view.getTag().toString();
		HashMap<String, String> tempParams = new HashMap<String, String>();
		tempParams.put("id", DesUtil.encrypt(oId, "YOUR_KEY"));
		threadUtil.doStartRequest(false, "AbandonRobOrder", tempParams,
				this.context, true);
	}
	
	/**
	 * On what 1 the response's "status" field decides the toast, "1" meaning success, and only
	 * then is the listener notified with "td"; what 2 only shows the failure toast.
	 */
	private Handler handlerTd = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				JSONObject jsonObject = (JSONObject) msg.getData()
						.getSerializable("jsonObject");
				String response = jsonObject.getString("status");
				if (response.equals("1")) {
					Toast.makeText(context, "退单成功！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "退单失败！", Toast.LENGTH_SHORT)
							.show();
				}
				if(mOnDeleteListioner != null){
					mOnDeleteListioner.onDelete("td");// 删除
				}
				break;

			case 2:
				Toast.makeText(context, "退单失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					Intent intent = new Intent();
					intent.putExtra("tabHostValue", 2);
					intent.setClass(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);	
					Toast.makeText(context, "抢单成功", Toast.LENGTH_SHORT).show();
				break;
				case 2:
					Toast.makeText(context, "抢单失败", Toast.LENGTH_SHORT).show();
				break;
			}
			if(mOnDeleteListioner != null){
				mOnDeleteListioner.onDelete("qd");
			}
		}
	};
	/**
	 * 抢单
	 * @param id
	 */
	private void robOrder(int id) {
		// The order id and the stored real name are encrypted; the stored coordinates are sent as
		// is, defaulting to "1" when absent.
		SharedPreferences sp = this.context.getSharedPreferences("loginInfo", Activity.MODE_PRIVATE);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("id", DesUtil.encrypt(id+"", "YOUR_KEY"));
		hashMap.put("delivery", DesUtil.encrypt(sp.getString("realname", ""), "YOUR_KEY"));                                                              
		hashMap.put("delivery_lng", sp.getString("lng", "1"));
		hashMap.put("delivery_lat", sp.getString("lat", "1"));
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "robOrder", hashMap,this.context, true);
	}
}
