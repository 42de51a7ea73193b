/*
 * List adapter that inflates one_kind_adapter rows and fills each with a cached icon and three
 * text fields read from the map at that position in listItem. Rows are recycled through
 * convertView, but their child views are looked up again on every bind.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class OneKindAdapter extends BaseAdapter{
	LayoutInflater inflater ;  
	ArrayList<HashMap<String, Object>> listItem;
	public OneKindAdapter(Context context,ArrayList<HashMap<String, Object>> listItem) {
		this.listItem = listItem;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the row map, so callers must index listItem on their
		// own.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	public static class ViewHolder{  
		public RelativeLayout layout;  
		public TextView textView;  
	}
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
	if (convertView == null) {
		convertView = inflater.inflate(R.layout.one_kind_adapter, null);
	}
	// An empty list leaves the inflated or recycled row unfilled.
	if(listItem.size()!=0){
		ImageView image = (ImageView) convertView.findViewById(R.id.image_infoIcon);
		// Values are cast to String, so each of these keys must map to a String or null, or the
		// cast throws.
		String imgUrl = (String) listItem.get(position).get("image_infoIcon");
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(imgUrl);
		// Only the in-memory cache is consulted; a miss shows goods_default instead of loading the
		// image.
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
		
		TextView text_product = (TextView) convertView.findViewById(R.id.text_product);
		String product = (String) listItem.get(position).get("text_product");
		text_product.setText(product);
	}
	return convertView;
 }; 
 
}
