/*
 * Adapter that draws a goods row from each map in listItem: image, name, quantity, price and
 * degree. When the row's "isPresent" is 1 it also shows a mirrored gift block priced at zero.
 * Images come only from GlobalUtil's memory cache; the adapter loads nothing itself.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsListAdapter extends BaseAdapter{

	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater; 
	public GoodsListAdapter(Context context,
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
			convertView = inflater.inflate(R.layout.goods_list_adapter,null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.image_infoIcon);
		String imgUrl = (String) listItem.get(position).get("image_infoIcon");
		// A cache miss shows the default goods image; the row is not redrawn when the bitmap later
		// arrives unless the list is notified.
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(imgUrl);
		if(null == bitmap){
			image.setImageResource(R.drawable.goods_default);
		}else{
			image.setImageBitmap(bitmap);
		}
		
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		text_name.setText((String) listItem.get(position).get("text_name"));
		
		TextView num = (TextView) convertView.findViewById(R.id.num);
		num.setText( (String) listItem.get(position).get("num"));
		
		TextView text_price = (TextView) convertView.findViewById(R.id.text_price);
		text_price.setText( (String) listItem.get(position).get("text_price"));
		
		TextView text_degree = (TextView) convertView.findViewById(R.id.text_degree);
		// "degree" must be present in every row, since toString is called on it directly.
		String degree = listItem.get(position).get("degree").toString();
		text_degree.setText( degree);
		
		// "isPresent" may be stored as any type whose text is an integer; a value that does not
		// parse throws here.
		int isPresent = Integer.parseInt(listItem.get(position).get("isPresent").toString());
		// The gift block is shown for a gift row and hidden otherwise, as a recycled view may have
		// shown it.
		if(isPresent==1){//赠送
			LinearLayout zengsong = (LinearLayout) convertView.findViewById(R.id.zengsong);
			zengsong.setVisibility(View.VISIBLE);
			ImageView image1 = (ImageView) convertView.findViewById(R.id.image_infoIcon1);
			// The gift block reuses the same bitmap, so both images show the same picture or both
			// show the default.
			if(null == bitmap){
				image1.setImageResource(R.drawable.goods_default);
			}else{
				image1.setImageBitmap(bitmap);
			}
			
			TextView text_name1 = (TextView) convertView.findViewById(R.id.text_name1);
			text_name1.setText((String) listItem.get(position).get("text_name"));
			
			TextView num1 = (TextView) convertView.findViewById(R.id.num1);
			num1.setText( (String) listItem.get(position).get("num"));
			
			TextView text_price1 = (TextView) convertView.findViewById(R.id.text_price1);
			// The gift price is fixed text, whatever the row's own price.
			text_price1.setText("\uffe5 0.00");
			
			TextView text_degree1 = (TextView) convertView.findViewById(R.id.text_degree1);
			// Concatenation with an empty string turns the degree into text whatever its stored
			// type.
			text_degree1.setText(listItem.get(position).get("degree")+"");

		}else{
			convertView.findViewById(R.id.zengsong).setVisibility(View.GONE);
		}
		return convertView;
	}
	public static class ViewHolder  {
		public RelativeLayout layout;

		public TextView textView;
	}
}
