/*
 * Pager adapter that builds one full-size ImageView per map in listItem, showing the bitmap cached
 * under its imgUrl or a bundled placeholder. Pages whose map has a type2 entry react to clicks.
 * Type2 "1" sends a goods request through ThreadUtil with the pid, and the handler turns the reply
 * into a DetailKindActivity launch or a toast. Type2 "0" opens HuoDongActivity with the
 * detail_url. The adapter itself adds page views to the ViewPager and removes them again.
 */
package com.welvivo.android.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.activity.DetailKindActivity;
import com.welvivo.android.activity.HuoDongActivity;
import com.welvivo.android.util.GlobalUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.List;

public class MyPicPagerAdapter extends PagerAdapter{
	private List<HashMap<String, Object>> listItem;
	private Context context;
	private ThreadUtil threadUtil;
	/**
	 * Request parameters reused across danping calls; each call overwrites the id key before the
	 * request starts.
	 */
	private HashMap<String, String> hashMap=new HashMap<String, String>();
	public MyPicPagerAdapter(List<HashMap<String, Object>> listItem,Context context) {
		super();
		this.listItem = listItem;
		this.context = context;
	} 
	@Override
	public int getCount() {
		return listItem.size();
	} 
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the ImageView itself as the page key, so an identity comparison
		// is enough to match a view to its page.
		return arg0==arg1;
	}
	@Override
	public Object instantiateItem(View container, int position) {
		
		ImageView imageView = new ImageView(context) ;
		// Every map must hold imgUrl, since toString on a missing key would throw; only an already
		// cached bitmap is shown, nothing is downloaded here.
		Bitmap bitmap=GlobalUtil.getBitmapFromMemCache(listItem.get(position).get("imgUrl").toString());
		if (bitmap==null) {
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.df_big);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_XY) ;
		imageView.setImageBitmap(bitmap);
		// The click handler reads the page index back from this tag rather than from the method
		// parameter.
		imageView.setTag(position) ;
		// Pages without type2 get no click listener, and type2 values other than "1" and "0" do
		// nothing when clicked.
		if (listItem.get(position).get("type2")!=null) {
		  imageView.setOnClickListener(new View.OnClickListener() {            
                         @Override
                         public void onClick(View v) {
                        	 int position=(Integer)v.getTag();
                        	 if (listItem.get(position).get("type2").equals("1")) {
                        		 danping(listItem.get(position).get("pid").toString()); 
                        	 }else if (listItem.get(position).get("type2").equals("0")) {
                        		 huodong(listItem.get(position).get("detail_url").toString());
							}	
                        	 
                         }  
		                  });
		}
		 ((ViewPager) container).addView(imageView) ;
		return imageView;
	}
	 
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}
	
	
	 /**
	  * Case 1 expects a jsonObject in the message data whose goodsInfo holds a JSON array, and
	  * only its first element is passed to DetailKindActivity as a string extra; case 2 shows the
	  * error string as a toast; other codes are ignored.
	  */
	 @SuppressLint("HandlerLeak")
	 Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:	
				JSONObject jsonObject=(JSONObject) msg.getData().getSerializable("jsonObject");
				JSONArray jsonArr = JSONArray.parseArray(jsonObject.get("goodsInfo").toString());
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("goodsInfo", jsonArr.getJSONObject(0).toJSONString());
				intent.putExtras(bundle);
				intent.setClass(context, DetailKindActivity.class);
				context.startActivity(intent);
				break;
			case 2:
				Toast.makeText(context, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;	
			}
			
			
			
		}
	}; 
	
	 
	 public void danping(String pid) {
		 // A pid of "0" sends no request at all.
		 if (!pid.equals("0")) {
			// A new ThreadUtil is made per click and given the handler defined above, whose cases
			// 1 and 2 read the request's results.
			threadUtil= new ThreadUtil(handler);
			hashMap.put("id", pid) ;
			threadUtil.doStartRequest(false, "goodsInfo", hashMap, context, true);
		 }
	}
	 
	 
	 public void huodong(String detail_url) {
		 Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("detail_url",detail_url);
			intent.putExtras(bundle);
			intent.setClass(context, HuoDongActivity.class);
			context.startActivity(intent);
	 }
	@Override
	public void startUpdate(View container) {
		
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		 ((ViewPager) container).removeView((View) object) ;
	}
	@Override
	public void finishUpdate(View container) {
		
	}
	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores whatever it is given.
		return null;
	}
	

}
