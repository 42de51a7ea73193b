/*
 * Adapter showing one row, chosen by mainpoition, of a two-dimensional table of image keys. Each
 * cell shows the bitmap cached under its key, or the df_samll placeholder on a miss. It is tagged
 * with the cid entry at the same indexes, so cid[mainpoition] must be at least as long as
 * images[mainpoition].
 */
package com.welvivo.android.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvivo.android.R;
import com.welvivo.android.util.GlobalUtil;

public class YaleSubAdapter extends BaseAdapter{
	Context context;
	LayoutInflater layoutInflater;
	public int mainpoition;
	String[][] images =null;
	int[][] cid =null;
	public YaleSubAdapter(Context context, int position, String[][] images,int[][] cid) {
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mainpoition = position;
		this.images=images;
		this.cid = cid;
	}

	@Override
	public int getCount() {
		// The item count is the length of the selected row; a mainpoition outside images throws
		// here.
		return images[mainpoition].length;
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.yale_sub_adapter, null);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.imageview);
		// The tag lets click handlers read the cid for this cell without indexing the table again.
		imageView.setTag(cid[mainpoition][position]);
		Bitmap bitmap = GlobalUtil.getBitmapFromMemCache(images[mainpoition][position]);
		if(bitmap==null){
			imageView.setImageResource(R.drawable.df_samll);
		}else {
			imageView.setImageBitmap(bitmap);
		}
		return convertView;
	}
}
