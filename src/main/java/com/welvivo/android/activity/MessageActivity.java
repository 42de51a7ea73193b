/*
 * Shows the user's messages as a paged list and tracks which ones are unread. initData builds a
 * request from the stored login id and the current pageNum and sends it through ThreadUtil, whose
 * reply reaches the Handler. The handler replaces the list for page 1, appends later pages, then
 * calls initView, which wires the RefreshListView once and refreshes the adapter. Pull-down and
 * load-more callbacks move pageNum and request again, and a failed reply rolls back an advanced
 * page. Tapping a row marks it read and opens the detail screen, and onDestroy broadcasts whether
 * unread messages remain.
 */
package com.welvivo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.util.ThreadUtil;
import com.welvivo.android.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MessageActivity extends Activity implements AdapterView.OnItemClickListener,RefreshListView.OnRefreshListViewLoadDataListener {
	protected static final String TAG = "MessageActivity";
	private RefreshListView lv;
	/**
	 * pageNum is 1-based, and the value 1 tells the handler to replace the list instead of
	 * appending to it.
	 */
	private int pageNum=1;
	private int pageSize=10;
	private MyAdapter adapter;
	/**
	 * One map is reused for every request; put overwrites the same three keys, so each request
	 * carries the latest userId, pageNum and pageSize.
	 */
	private HashMap<String,String> hashMap=new HashMap<String, String>();
	private List<com.welvivo.android.bean.Message> data=new ArrayList<com.welvivo.android.bean.Message>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ImageView back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initData();
	}
	private void initData() {
		SharedPreferences sp=getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		ThreadUtil util=new ThreadUtil(handler);
		// userId falls back to 0 when no login id was saved.
		hashMap.put("userId", sp.getInt("id", 0)+"");
		hashMap.put("pageNum", pageNum+"");
		hashMap.put("pageSize", pageSize+"");
		util.doStartRequest(false, "usermessagelist", hashMap, this, true);
	}
	
	/**
	 * what 1 carries a fastjson JSONObject under the key "jsonObject"; what 2 means the request
	 * failed.
	 */
	private Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "进入了方法");
			switch (msg.what) {
			case 1:
				JSONObject jsonObject=(JSONObject) msg.getData().getSerializable("jsonObject");
				// The fastjson object is serialized and parsed again with org.json so
				// getString("data") yields the raw array text, which fastjson then maps to Message
				// beans.
				String str =jsonObject.toJSONString();
				try {
					org.json.JSONObject obj=new org.json.JSONObject(str);
					String data=obj.getString("data");
					Log.i(TAG, data.toString());
					//用fastjson将JSON字符串转为指定的对象
					List<com.welvivo.android.bean.Message> list=JSON.parseArray(data, com.welvivo.android.bean.Message.class);
					// Example: after three pages of 10 rows, a pull-down sets pageNum to 1, so the
					// list is emptied and holds only the 10 new rows.
					if(pageNum==1){
						if(MessageActivity.this.data!=null){
							MessageActivity.this.data.clear();
						}
						MessageActivity.this.data.addAll(0, list);
					}else{
						MessageActivity.this.data.addAll(list);
					}
					initView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 2:
				Log.i(TAG, "请求获取失败");
				// Example: load-more raises pageNum from 2 to 3; if that fails it drops back to 2,
				// so the next load-more asks for page 3 again. Page 1 is never lowered.
				if(pageNum>1){
					pageNum--;
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Runs after each successful reply. The lv null check means the list, adapter and listeners
	 * are set up once, and later calls only notify. The refresh callbacks are therefore registered
	 * only after the first page has arrived.
	 */
	private void initView(){
		if(lv==null){
			lv=(RefreshListView) findViewById(R.id.lv);
			adapter=new MyAdapter();
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			lv.setOnRefreshListViewLoadDataListener(this);
		}
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * Reads the activity's data list directly, so every change to that list must be followed by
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag. New rows are inflated and
			// their views are looked up once.
			if(convertView!=null){
				view=convertView;
				holder =(ViewHolder) view.getTag();
			}else{
				view=View.inflate(MessageActivity.this, R.layout.activity_message_item, null);
				holder=new ViewHolder();
				holder.tv_time=(TextView) view.findViewById(R.id.tv_time);
				holder.tv_title=(TextView) view.findViewById(R.id.tv_title);
				holder.iv=(ImageView) view.findViewById(R.id.iv);
				view.setTag(holder);
			}
			com.welvivo.android.bean.Message msg=data.get(position);
			holder.tv_time.setText(msg.getReleaseTime());
			holder.tv_title.setText(msg.getMsgTitle());
			holder.iv.setVisibility(View.INVISIBLE);
			// iv is the unread marker. It is hidden only when isRead is "Y" and shown for any
			// other value, including null.
			if("Y".equals(msg.getIsRead())){
				holder.iv.setVisibility(View.INVISIBLE);
			}else{
				holder.iv.setVisibility(View.VISIBLE);
			}
			return view;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Toast.makeText(this, "点击了条目", Toast.LENGTH_SHORT).show();
		// Hides the marker on the tapped row at once. setIsRead below keeps it hidden when the row
		// is redrawn.
		ImageView iv=(ImageView) view.findViewById(R.id.iv);
		iv.setVisibility(View.INVISIBLE);
		// the list's header row shifts positions by one
		com.welvivo.android.bean.Message msg=(com.welvivo.android.bean.Message) adapter.getItem(position-1);
		msg.setIsRead("Y");
		adapter.notifyDataSetChanged();
		Intent i =new Intent(MessageActivity.this,DetailMessageActivity.class);
		i.putExtra("content", msg.getMsgContext());
		// The id is sent as a string extra.
		i.putExtra("id", msg.getId()+"");
		this.changeType();
		startActivity(i);
	}
	private void changeType() {
		
	}
	private class ViewHolder{
		TextView tv_time,tv_title;
		ImageView iv;
	}
	@Override
	public void addHeaderData() {
		pageNum=1;
		initData();
		// The header is hidden right after the request starts, not when the reply arrives.
		lv.hideHeader(true);
		
	}
	@Override
	public void addFooterData() {
		// Asks for the next page, which the handler appends. A failure lowers pageNum again.
		pageNum++;
		initData();
		lv.hideFooter();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// broadcast once whether unread messages remain; the thread reads a copy, as answers may still change the list
		final List<com.welvivo.android.bean.Message> messages=new ArrayList<com.welvivo.android.bean.Message>(data);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent=new Intent();
				intent.setAction("send");
				intent.putExtra("status", "close");
				// status starts as "close" and becomes "open" at the first message whose isRead is
				// "N". A null or other value counts as read.
				for(com.welvivo.android.bean.Message msg:messages){
					String status =msg.getIsRead();
					if("N".equals(status)){
						intent.putExtra("status", "open");
						break;
					}
				}
				sendBroadcast(intent);
			}
		}).start();
		
	}
}
