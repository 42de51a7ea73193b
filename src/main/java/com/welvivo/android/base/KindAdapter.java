/*
 * Adapter that draws a category row from each map in listItem, showing an image from GlobalUtil's
 * memory cache, a name and a content line. The caller owns the list and notifies the adapter after
 * changes.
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

public class KindAdapter extends BaseAdapter{

	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater; 
	public KindAdapter(Context context,
			ArrayList<HashMap<String, Object>> listItem) {
		super();
		this.listItem = listItem;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.kind_adapter,null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.image_infoIcon);
		String imgUrl = (String) listItem.get(position).get("image_infoIcon");
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(imgUrl);
		// A cache miss shows the default goods image; setting the image in both branches keeps a
		// recycled view from showing the previous row's picture.
		if(null == bitmap){
			image.setImageResource(R.drawable.goods_default);
		}else{
			image.setImageBitmap(bitmap);
		}
		
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		text_name.setText((String) listItem.get(position).get("text_name"));
		
		TextView text_content = (TextView) convertView.findViewById(R.id.text_content);
		// A row without "text_content" sets null text, which clears what a recycled view showed.
		text_content.setText( (String) listItem.get(position).get("text_content"));

		return convertView;
	}
	public static class ViewHolder  {
		public RelativeLayout layout;

		public TextView textView;
	}
}
