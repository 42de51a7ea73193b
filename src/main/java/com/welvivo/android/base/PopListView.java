/*
 * A plain ListView subclass that only passes on the code and layout-XML constructors.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 分类页左右两个列表
 */
public class PopListView extends ListView {

	public PopListView(Context context) {
		super(context);
	}

	public PopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
