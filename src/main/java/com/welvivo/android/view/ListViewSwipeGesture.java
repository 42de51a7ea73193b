/*
 * A touch listener for a ListView that lets one row follow a horizontal drag and reports row
 * positions through TouchCallbacks. ACTION_DOWN records the start point and the row under it.
 * ACTION_MOVE turns into a swipe once the drag passes touchSlop and is more horizontal than
 * vertical, and then cancels the list's own press. ACTION_UP snaps the row back and calls
 * HalfSwipeListView past half the row width, or OnClickListView for a tap within touchSlop.
 */
package com.welvivo.android.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView行的横向滑动手势:一行滑过半个行宽时通过HalfSwipeListView报告其位置,
 * 轻点时调用OnClickListView(行的点击事件仍交给ListView处理)
 */
public class ListViewSwipeGesture implements View.OnTouchListener {
	//单行滑动
	public static final int Single = 1;
	public int SwipeType = Single;
	private ListView listView;
	private TouchCallbacks callbacks;
	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * INVALID_POSITION when the last down landed outside any row.
	 */
	private int position = ListView.INVALID_POSITION;
	private View rowView;
	//是否正在横向滑动
	private boolean swiping;

	public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity) {
		this.listView = listView;
		this.callbacks = callbacks;
		// The slop is scaled to the activity's display density.
		this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiping = false;
			position = listView.pointToPosition((int) downX, (int) downY);
			rowView = position == ListView.INVALID_POSITION ? null
					: listView.getChildAt(position - listView.getFirstVisiblePosition());
			// Returning false lets the ListView handle the down as usual, with its press state and
			// item click.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (rowView == null) {
				return false;
			}
			float dx = event.getX() - downX;
			// A swipe starts once only: dx 30 and dy 10 with slop 16 starts it, while dx 30 and dy
			// 40 leaves the gesture to the list's scrolling.
			if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				swiping = true;
				// 取消ListView的按下状态,这次触摸不再算点击
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				rowView.setTranslationX(dx);
				// Consuming moves during a swipe keeps the list from scrolling under the row.
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				rowView.setTranslationX(0);
				swiping = false;
				// Integer half width: on a 720-px row a release 361 px from the start reports, and
				// 360 does not.
				if (Math.abs(event.getX() - downX) > rowView.getWidth() / 2) {
					callbacks.HalfSwipeListView(position);
				}
				return true;
			}
			// A tap is a release within touchSlop on both axes; returning false still lets
			// ListView fire its own item click.
			if (position != ListView.INVALID_POSITION && Math.abs(event.getX() - downX) < touchSlop
					&& Math.abs(event.getY() - downY) < touchSlop) {
				callbacks.OnClickListView(position);
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			// A cancel mid-swipe restores the row's offset.
			if (swiping) {
				rowView.setTranslationX(0);
				swiping = false;
			}
			return false;
		default:
			return false;
		}
	}

	public interface TouchCallbacks {
		void FullSwipeListView(int position);

		void HalfSwipeListView(int position);

		void LoadDataForScroll(int count);

		void onDismiss(ListView listView, int[] reverseSortedPositions);

		void OnClickListView(int position);
	}
}
