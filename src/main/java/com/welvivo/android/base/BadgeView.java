package com.welvivo.android.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 显示在目标控件角上的小标记,默认隐藏
 */
public class BadgeView extends TextView {
	/**
	 * An index into this array is the badge position; the constructor uses 1, the top-right
	 * corner.
	 */
	private static final int[] GRAVITIES = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT };

	/**
	 * The target is moved into a FrameLayout that takes its place (same index and layout params)
	 * in its parent; the badge lies on top of it.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		// The target must already have a parent. Its index and params are read before removal so
		// the container takes the same slot.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		// The target is added before the badge, so the badge draws over it.
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITIES[1]));
	}

	/**
	 * @param position 0 左上,1 右上,2 左下,3 右下
	 */
	public void setBadgePosition(int position) {
		// Works only after the constructor has put the badge in the FrameLayout; a position
		// outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = GRAVITIES[position];
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
