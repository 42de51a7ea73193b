/*
 * Adapter that draws one row per map in listItem, showing its "text_name" and marking the row
 * selected when its "icon" entry is the string "true". The caller owns the list and must call
 * notifyDataSetChanged after changing it.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DivKindSubAdapter extends BaseAdapter{
	ArrayList<HashMap<String, Object>> listItem;
	LayoutInflater inflater; 
	private Context context;
	public DivKindSubAdapter(Context context,
			ArrayList<HashMap<String, Object>> listItem) {
		super();
		this.listItem = listItem;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the row map; callers read listItem directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.div_kind_sub_adapter,null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
		String icon = (String) listItem.get(position).get("icon");
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		text_name.setText((String) listItem.get(position).get("text_name"));
		
		// Both branches set visibility and colour, so a recycled view never keeps the previous
		// row's highlight; INVISIBLE keeps the icon's space so names stay aligned.
		if(null != icon && icon.equals("true")){
			imageView.setVisibility(View.VISIBLE);
			text_name.setTextColor(context.getResources().getColor(R.color.white));
		}else{
			imageView.setVisibility(View.INVISIBLE);
			text_name.setTextColor(context.getResources().getColor(R.color.sx_sub));
		}

		
		// The row's "id" rides on the name view's tag for click handlers to read.
		text_name.setTag(listItem.get(position).get("id"));
		
		return convertView;
	}

}
