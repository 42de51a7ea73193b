/*
 * Adapter for the overlay list of order notices kept by FloatingWindowService. Each row is
 * coloured by its "color" entry, shows its title and detail, and carries its order id on the grab
 * button. Tapping that button first asks the delete listener to drop the row by position, then
 * sends a grab-order request for the id through ThreadUtil, whose result comes back to a handler
 * as a toast. checkRobOrder sends a user-info request whose success path also calls robOrder,
 * reusing the orderId field set by the last tap.
 */
package com.welvivo.android.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class JpushAdapter extends BaseAdapter{
	private static final String ENCRYPT_KEY = "CHANGEME";
	/**
	 * Shared with the service; the adapter only reads it and leaves changes to its owner.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater; 
	Context context;
	/**
	 * Holds the id from the most recent tap, which both request paths use.
	 */
	private int orderId;
	public JpushAdapter(Context context,
			ArrayList<HashMap<String, Object>> listItem) {
		super();
		this.listItem = listItem;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	private OnDeleteListioner mOnDeleteListioner ; 
	public void setOnDeleteListioner(OnDeleteListioner mOnDeleteListioner) {
		this.mOnDeleteListioner = mOnDeleteListioner;
	}
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.jpush_adapter,null);
		}

		// Colour values 0 to 3 come from colorIndex%4 in the service; any other value leaves the
		// background unchanged.
		if ((Integer)listItem.get(position).get("color")==0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.qd_blue));
		}else if ((Integer)listItem.get(position).get("color")==1) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.qd_green));
		}else if ((Integer)listItem.get(position).get("color")==2) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.qd_red));
		}else if ((Integer)listItem.get(position).get("color")==3) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.qd_yellow));
		}
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		// "title" must be present in every row, as toString is called on it.
		titleView.setText(listItem.get(position).get("title").toString());
		TextView detailView = (TextView) convertView.findViewById(R.id.detail);
		if (listItem.get(position).get("detail")!=null) {
			detailView.setText(listItem.get(position).get("detail").toString());
		}
		TextView qd = (TextView) convertView.findViewById(R.id.qd);
		// Rows without an id have no tag, so tapping them removes nothing and requests nothing.
		if (listItem.get(position).get("id")!=null) {
			qd.setTag(listItem.get(position).get("id"));
		}else {
			qd.setTag(null);
		}
		// position is fixed when the row is drawn, and that is the index onDelete receives.
		qd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getTag()!=null) {
					if (mOnDeleteListioner!=null) {
						// Deleting first removes the row from the overlay at once, before the
						// network request starts.
						mOnDeleteListioner.onDelete(position+"");
					}
					// The tag must hold an integer's text; a non-numeric id throws here, before
					// any request is sent.
					orderId = Integer.parseInt(view.getTag().toString());
					robOrder(orderId);
				}
			}
		});
		return convertView;
	}
	public static class ViewHolder  {
		public RelativeLayout layout;

		public TextView textView;
	}
	//检查用户信息后抢单的回调
	@SuppressLint("HandlerLeak")
	Handler handlerCheck = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 is handled as success, and what 2 as failure carrying an "error" string in
			// the data.
			switch (msg.what) {
			case 1:
				JSONArray.parseArray(((JSONObject)(msg.getData().getSerializable("jsonObject"))).get("myInfo").toString());
				try {
					robOrder(orderId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 2:
				//请求失败，提示异常问题
				Toast toast = Toast.makeText(context, msg.getData().getString("error"), Toast.LENGTH_SHORT);
				toast.show();
				break;
			}

		};
	};
	private void checkRobOrder(){
		//1.读取登录信息
		ThreadUtil threadUtil = new ThreadUtil(handlerCheck);
		SharedPreferences sp = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		HashMap<String,String> hashMap = new HashMap<String,String>();
		// The stored user id is encrypted with DesUtil before sending; a missing id defaults to 0
		// before encryption.
		hashMap.put("id", DesUtil .encrypt(sp.getInt("id", 0)+"", ENCRYPT_KEY));
		hashMap.put("type", sp.getInt("type", 0)+"");
		threadUtil.doStartRequest(false, "myInfo", hashMap, null, false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Both outcomes only show a toast; the row was already removed on tap, so a failed
				// grab does not bring it back.
				Toast toast = Toast.makeText(context, "抢单成功", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 2:
				//请求失败，提示异常问题
				Toast failToast = Toast.makeText(context, "抢单失败", Toast.LENGTH_SHORT);
				failToast.show();
				break;
			}

		};
	};
	private void robOrder(int id){
		// Location and name come from the "loginInfo" preferences, and missing values are sent as
		// empty strings.
		SharedPreferences sp = context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		String lng = sp.getString("lng", "");
		String lat = sp.getString("lat", "");
		HashMap<String,String> hashMap = new HashMap<String,String>();
		// The order id and the name under "delivery" are encrypted; latitude and longitude are
		// sent as plain text.
		hashMap.put("id", DesUtil.encrypt(id+"", ENCRYPT_KEY));
		hashMap.put("delivery", DesUtil.encrypt(sp.getString("realname", ""), ENCRYPT_KEY));
		hashMap.put("delivery_lng", lng);
		hashMap.put("delivery_lat", lat);
		ThreadUtil threadUtil = new ThreadUtil(handler);
		threadUtil.doStartRequest(false, "robOrder", hashMap, null, false);
	}
}
