/*
 * Cart list adapter whose rows show goods with a checkbox, a delete button, a count field and an
 * optional gift sub-row. A checkbox change updates the row map and the per-user goodsSet in
 * SharedPreferences. It then recomputes count and price totals over all checked goods and writes
 * them into the total views and pay button owned by the hosting screen. Delete clicks go to the
 * OnDeleteListioner with the goods id, and count clicks open DivCartNumActivity.
 */
package com.welvivo.android.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.activity.DivCartNumActivity;
import com.welvivo.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShopAdapter extends BaseAdapter{
	LayoutInflater inflater ;  
	ArrayList<HashMap<String, Object>> listItem;  
	private OnDeleteListioner mOnDeleteListioner;
	private Context context;
	CheckBox checkBoxAll;
	Button topay;
	int index;
	TextView sumcount;
	TextView sumprice;
	 
	/**
	 * The buttons, text views and select-all checkbox belong to the hosting screen; this adapter
	 * only writes totals and checked state into them.
	 */
	public ShopAdapter(Context context,ArrayList<HashMap<String, Object>> listItem,Button topay,TextView sumcount,TextView sumprice,CheckBox checkBox) {
		this.listItem = listItem;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.topay = topay;
		this.sumcount = sumcount;
		this.sumprice = sumprice;
		this.checkBoxAll = checkBox;
	}
	public void setOnDeleteListioner(OnDeleteListioner mOnDeleteListioner) {
        this.mOnDeleteListioner = mOnDeleteListioner;
    }

	
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	 @SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.shop_adapter, null);
			holder = new ViewHolder(); 
			holder.button = (Button) convertView.findViewById(R.id.deleteOne);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The goods id travels on the button tag so the shared click listener can read it at click
		// time.
		holder.button.setTag(listItem.get(position).get("id").toString());
		holder.position = position;
		
		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, delete clicks are ignored.
				if (mOnDeleteListioner != null) {
					mOnDeleteListioner.onDelete(v.getTag().toString());
				}
			}
		};
		
		holder.button.setOnClickListener(mOnClickListener);
		
		CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
		// The tag and this row's listener are set before setChecked, so a change it makes is stored
		// for this row's goods, not for the goods a recycled view showed before.
		checkbox.setTag(listItem.get(position).get("id").toString());
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Storing the new state in the row map lets the later setChecked call restore it
				// when this row is bound again.
				listItem.get(position).put("checked", isChecked);
				SharedPreferences loginInfo = context.getSharedPreferences("loginInfo",Context.MODE_PRIVATE);
				// Cart preferences are per user, e.g. a stored id of 42 gives the file shopInfo42;
				// with no stored id the default 0 is used.
				String user_id = "shopInfo"+loginInfo.getInt("id", 0);
				SharedPreferences sp = context.getSharedPreferences(user_id,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Copies the stored set, since a set returned by getStringSet must not be modified
				// in place.
				Set<String> goodsSet = new HashSet<String>(sp.getStringSet("goodsSet", new HashSet<String>()));
				Iterator<String> it = goodsSet.iterator();
				String t="";
			int count = 0;
			float sum = 0;
			while (it.hasNext()) {
				String str = it.next();
				JSONObject obj = JSONObject.parseObject(str);
				// t keeps the unmodified JSON string so it matches the stored entry exactly when
				// removed after the loop.
				if(buttonView.getTag().toString().equals(obj.getString("id"))){
					t=obj.toJSONString() ;	
					// Updating the parsed copy makes the totals below already count this goods
					// with its new state.
					obj.put("checked",isChecked);
				}
				if(obj.getBooleanValue("checked")){
					count+=obj.getIntValue("buyCount");
					// Example: checked entries with price "12.5" and buyCount 2 plus price "3" and
					// buyCount 1 give count 3 and sum 28.0.
					sum += (Float.parseFloat(obj.getString("price"))) * obj.getIntValue("buyCount");
				}
			}
			// The entry is replaced only after iteration ends, because changing the set inside the
			// iterator loop would break the iteration.
			goodsSet.remove(t);
			JSONObject obj2 = JSONObject.parseObject(t);
			obj2.put("checked",isChecked);
			goodsSet.add(obj2.toJSONString());
			// Rounds to cents: 28.456 becomes 2845.6, rounds to 2846 and displays as 28.46.
			sumcount.setText("总计：￥ "+Math.round(sum * 100) / 100f);
			sumprice.setText("商品总额：￥ "+Math.round(sum * 100) / 100f);
			topay.setText("去结算("+count+")");
			// The pay button's tag carries the checked count for code that reads it later.
			topay.setTag(count);
			editor.putStringSet("goodsSet", goodsSet);
			// commit writes synchronously, so the new set is stored before the handler returns.
			editor.commit();
			// When nothing is checked, the select-all box is cleared.
			if(count==0){
				checkBoxAll.setChecked(false);
			}
			}
			
		});
		// The map value must be a Boolean; if it differs from the view's current state, the
		// listener above fires and rewrites the stored set.
		checkbox.setChecked((Boolean)listItem.get(position).get("checked"));
		ImageView image = (ImageView) convertView.findViewById(R.id.image_infoIcon);
		String imgUrl = (String) listItem.get(position).get("image_infoIcon");
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(imgUrl);
		if(bitmap==null){
			image.setImageResource(R.drawable.goods_default);
		}else {
			image.setImageBitmap(bitmap);
		}
		
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		String name = (String) listItem.get(position).get("text_name");
		text_name.setText(name);
		
		TextView text_content = (TextView) convertView.findViewById(R.id.text_content);
		String content = (String) listItem.get(position).get("text_content");
		text_content.setText(content);
		
		TextView text_price = (TextView) convertView.findViewById(R.id.text_price);
		String price = (String) listItem.get(position).get("text_price");
		text_price.setText(price); 
		
		EditText text_count = (EditText) convertView.findViewById(R.id.text_count);
		// toString lets text_count hold a number or a string.
		String count = listItem.get(position).get("text_count").toString();
		text_count.setText(count); 
		text_count.setTag(listItem.get(position).get("id").toString());
		text_count.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The field text and the tag must both parse as integers, or the click throws.
				int count = Integer.parseInt(((EditText)v).getText().toString());
				bundle.putInt("count",count);
				bundle.putInt("id", Integer.parseInt(v.getTag().toString()));
				intent.putExtras(bundle);
				intent.setClass(context, DivCartNumActivity.class);
				context.startActivity(intent);
			}
		});
		// isPresent 1 shows the gift sub-row, reusing this row's image, name and count at price
		// 0.00; other values hide it, which a recycled row showing a gift needs.
		int isPresent = Integer.parseInt(listItem.get(position).get("isPresent").toString());
		if(isPresent==1){
			RelativeLayout relative = (RelativeLayout)convertView.findViewById(R.id.zengsong);
			relative.setVisibility(View.VISIBLE);
			
			ImageView image1 = (ImageView) convertView.findViewById(R.id.image_infoIcon1);
			if(bitmap==null){
				image1.setImageResource(R.drawable.goods_default);
			}else {
				image1.setImageBitmap(bitmap);
			}
			
			TextView text_name1 = (TextView) convertView.findViewById(R.id.text_name1);
			text_name1.setText(name);
			
			TextView text_content1 = (TextView) convertView.findViewById(R.id.text_content1);
			text_content1.setText("赠送");
			
			TextView text_price1 = (TextView) convertView.findViewById(R.id.text_price1);
			text_price1.setText("￥ 0.00");
			
			TextView text_count1 = (TextView) convertView.findViewById(R.id.text_count1);
			text_count1.setText(listItem.get(position).get("text_count").toString());
		}else{
			convertView.findViewById(R.id.zengsong).setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Caches only the delete button, so recycled rows skip looking it up again.
	 */
	static class ViewHolder {
		int position;
		Button button;
	}
	
}
