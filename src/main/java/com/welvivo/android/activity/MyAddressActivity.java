/*
 * Lists the user's saved shipping addresses from the server and lets them be edited, deleted or
 * picked. initData posts the userId and gets the first 20 addresses through xUtils HttpUtils.
 * onSuccess parses the reply with Gson into AddressInfo, replaces the list, then refreshes the
 * adapter or, on the first reply, calls initView. initView adds a swipe gesture whose half swipe
 * calls del; del posts the address id and reloads when status is "1". The "flag" extra decides
 * whether tapping a row opens the edit screen or returns the address to the caller.
 */
package com.welvivo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.welvivo.android.R;
import com.welvivo.android.bean.AddressInfo;
import com.welvivo.android.db.bean.Address;
import com.welvivo.android.db.dao.AddressDao;
import com.welvivo.android.view.ListViewSwipeGesture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private static final String TAG="MyAddressActivity";
	/**
	 * Request code passed to startActivityForResult when the add-address screen is opened.
	 */
	private static final int SUCCESS=100;
	private List<AddressInfo.Address> data=new ArrayList<AddressInfo.Address>();
	private MyAdapter adapter;
	private HttpUtils httpUtils;
	private Gson gson;
	private SharedPreferences sp;
	private AddressDao dao;
	/**
	 * Read from the "flag" extra, default false; when true, tapping a row picks that address and
	 * returns it.
	 */
	private boolean flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myaddress_activity);
		httpUtils=new HttpUtils();
		gson=new Gson();
		flag=getIntent().getBooleanExtra("flag", false);
		initData();
	}
	private void initData() {
		sp=getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
		dao = new AddressDao(this);
		RequestParams params=new RequestParams();
		// userId falls back to 0 when no login id was saved.
		params.addQueryStringParameter("userId", sp.getInt("id", 0)+"");
		params.addQueryStringParameter("pageNum", "1");
		// Only page 1 with 20 rows is requested, and no other page is ever fetched.
		params.addQueryStringParameter("pageSize", "20");
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://www.shop.example/interface/useraddress?shop_code=YOUR_SHOP_CODE&shop_pwd=YOUR_SHOP_PWD",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String result =arg0.result;
						AddressInfo addressInfo=gson.fromJson(result, AddressInfo.class);
						// Each successful reply replaces the whole list with the server's copy, so
						// repeated loads never duplicate rows.
						if(data!=null){
							data.clear();
						}
						data.addAll(addressInfo.data);
						// A null adapter marks the first reply; initView then builds the list and
						// its listeners once.
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}else{
							initView();
						}
					}
				});
	}
	private void initView() {
		ImageView iv_back=(ImageView) findViewById(R.id.back);
		Button bt_add=(Button) findViewById(R.id.add);
		ListView lv = (ListView) findViewById(R.id.lv);
		ListViewSwipeGesture listViewSwipeGesture = new ListViewSwipeGesture(lv, swipeListener, this);
		// Single sets the gesture's SwipeType on the ListViewSwipeGesture.
		listViewSwipeGesture.SwipeType = ListViewSwipeGesture.Single;
		lv.setOnTouchListener(listViewSwipeGesture);
		adapter=new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		iv_back.setOnClickListener(this);
		bt_add.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		initData();
		// The list is cleared right after the request starts; the reply arrives later through the
		// callback and refills it. On first launch onCreate and onResume both call initData, so
		// two requests run, and each reply replaces the list.
		if(data!=null){
			data.clear();
		}
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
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
			if(convertView!=null){
				view=convertView;
				holder=(ViewHolder) view.getTag();
			}else{
				view=View.inflate(MyAddressActivity.this, R.layout.activity_address_all_item_parent, null);
				holder=new ViewHolder();
				holder.tv_name=(TextView) view.findViewById(R.id.tv_name);
				holder.tv_phone=(TextView) view.findViewById(R.id.tv_phone);
				holder.tv_address=(TextView) view.findViewById(R.id.tv_address);
				holder.iv=(ImageView) view.findViewById(R.id.iv);
				view.setTag(holder);
			}
			// Reads from data through the adapter, so position must be within the current list.
			AddressInfo.Address address=(AddressInfo.Address) adapter.getItem(position);
			holder.tv_name.setText(address.recipientName);
			holder.tv_phone.setText(address.recipientPhone);
			// The address line joins province, city, area and street with no separator.
			holder.tv_address.setText(address.proName + address.cityName + address.areaName + address.userAddress);
			// A row whose isCheck is "Y" shows the checked icon and is also written to the local
			// dao as the default address, under the stored username, each time that row is bound.
			if(address.isCheck.equals("Y")){
				holder.iv.setBackgroundResource(R.drawable.cart_checked);
				Address address2=new Address(
						sp.getString("username", ""),
						address.recipientName, 
						address.recipientPhone, 
						address.userAddress, 
						"1", 
						address.proName + address.cityName + address.areaName);
				dao.updateForDefault(address2);
			}else{
				holder.iv.setBackgroundResource(R.drawable.cart_none);
			}
			
			return view;
		}
		
	}
	private class ViewHolder{
		TextView tv_name,tv_phone,tv_address;
		ImageView iv;
	}

	/**
	 * position comes from the swipe callback and indexes the current list.
	 */
	protected void del(int position) {
		AddressInfo.Address address=(AddressInfo.Address) adapter.getItem(position);
		RequestParams requestParams=new RequestParams();
		requestParams.addQueryStringParameter("id", address.id);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://www.shop.example/interface/useraddressdelete?shop_code=YOUR_SHOP_CODE&shop_pwd=YOUR_SHOP_PWD",
				requestParams, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jj=new JSONObject(responseInfo.result);
							String status=jj.getString("status");
							// status "1" counts as a successful delete, and the list is reloaded
							// from the server. Any other status shows the failure toast.
							if(status.equals("1")){
								Toast.makeText(MyAddressActivity.this, "删除", Toast.LENGTH_SHORT).show();
								initData();
								adapter.notifyDataSetChanged();
								return;
							}
							Toast.makeText(MyAddressActivity.this, "失败", Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
				});
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			Log.i("test", "点击了跳转");
			Intent intent=new Intent(MyAddressActivity.this, AddAddressActivity.class);
			
			startActivityForResult(intent, SUCCESS);
			break;

		default:
			break;
		}
	}
	/**
	 * A half swipe deletes the row; a full swipe only shows a toast. The other callbacks do
	 * nothing.
	 */
	ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
		@Override
		public void FullSwipeListView(int position) {
			Toast.makeText(MyAddressActivity.this, "Action_2",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void HalfSwipeListView(int position) {
			del(position);
		}

		@Override
		public void LoadDataForScroll(int count) {
		}

		@Override
		public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		}

		@Override
		public void OnClickListView(int position) {
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AddressInfo.Address address=(AddressInfo.Address) adapter.getItem(position);
		// When flag is false, the edit screen opens with the address serialized inside a bundle
		// under "bundle". When true, the same bundle shape is returned with RESULT_OK and this
		// screen closes.
		if(!flag){
			Intent intent=new Intent(MyAddressActivity.this,UpdateAddressActivity.class);
			Bundle value=new Bundle();
			value.putSerializable("address",address);
			intent.putExtra("bundle", value);
			startActivity(intent);
		}else{
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putSerializable("address", address);
			intent.putExtra("bundle", bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
