/*
 * Adapter over a fixed array of names that highlights one row. setSelectedPosition only stores the
 * index, and getView reads it when rows are drawn, so the owner must refresh the list before the
 * colours change.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvivo.android.R;

/**
 * 一级分类列表,选中的一行高亮显示
 */
public class YaleAdapter extends BaseAdapter {
	Context context;
	LayoutInflater layoutInflater;
	String[] names;
	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	public YaleAdapter(Context context, String[] names) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.names = names;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		// The ids are just positions, which stay stable because the array is never changed here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and each branch below sets both the text colour and the
		// background, so a reused row never keeps an old highlight.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.yale_adapter, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.textview);
		textView.setText(names[position]);
		if (position == selectedPosition) {
			textView.setTextColor(context.getResources().getColor(R.color.kind_blue));
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		} else {
			textView.setTextColor(context.getResources().getColor(R.color.kind_radio));
			convertView.setBackgroundColor(context.getResources().getColor(R.color.whiteGray));
		}
		return convertView;
	}
}
