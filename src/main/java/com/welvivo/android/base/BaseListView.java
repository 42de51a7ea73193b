/*
 * A ListView with a hidden pull-to-refresh header, a load-more trigger at the bottom, and
 * callbacks for a horizontal swipe and a tap. onTouchEvent drives a three-state machine (pull,
 * release, refreshing) by changing the header's top padding, and calls onRefresh when a
 * release-ready drag ends. The owner must call onRefreshComplete to collapse the header again.
 * onScrollStateChanged calls onLoad, and loadComplete must be called before it can fire again.
 * Every touch event still goes to ListView afterwards, so scrolling and item clicks keep working.
 */
package com.welvivo.android.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvivo.android.R;

/**
 * 下拉刷新、滚到底部加载更多的ListView
 * The pull-to-refresh header is row 0, so item positions seen by click listeners are one more
 * than the data index.
 */
public class BaseListView extends ListView implements AbsListView.OnScrollListener {
	//下拉刷新
	private static final int PULL_TO_REFRESH = 0;
	//松开刷新
	private static final int RELEASE_TO_REFRESH = 1;
	//正在刷新
	private static final int REFRESHING = 2;
	private View header;
	private TextView tipsTextView;
	private ProgressBar progressBar;
	/**
	 * The header's natural height, measured once. A top padding of minus this value hides the
	 * header, and zero shows it fully.
	 */
	private int headerHeight;
	private int state = PULL_TO_REFRESH;
	//是否正在跟踪一次触摸
	private boolean tracking;
	/**
	 * Start point of the current gesture. It is used for the pull distance and to classify the
	 * swipe or tap at release.
	 */
	private int startX;
	private int startY;
	//是否正在加载更多
	private boolean loading;
	private int touchSlop;
	private OnRefreshListener refreshListener;
	private OnDeleteListioner deleteListioner;
	private ListViewonSingleTapUpListenner singleTapUpListenner;

	public BaseListView(Context context) {
		this(context, null);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = inflate(context, R.layout.base_listview_head, null);
		tipsTextView = (TextView) header.findViewById(R.id.head_tipsTextView);
		progressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
		// Measuring with UNSPECIFIED gives the header's natural height before any layout, so it
		// can be pushed fully above the list at once.
		header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		// The header is added as a non-selectable row, so it is always position 0 and data rows
		// start at 1.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setDeleteListioner(OnDeleteListioner deleteListioner) {
		this.deleteListioner = deleteListioner;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner singleTapUpListenner) {
		this.singleTapUpListenner = singleTapUpListenner;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The list may get the first MOVE without its DOWN when a row's child took the DOWN.
			if (!tracking) {
				tracking = true;
				startX = x;
				startY = y;
			}
			// top is the drag distance minus the header height. With headerHeight 80, a 100px pull
			// gives top 20, which is above 0, so the state becomes release; dragging back to 60px
			// gives -20 and the state returns to pull.
			int top = y - startY - headerHeight;
			// The header follows the finger only when no refresh is running, the list is scrolled
			// to the top, and the finger is below where it started.
			if (state != REFRESHING && getFirstVisiblePosition() == 0 && y > startY) {
				if (state == PULL_TO_REFRESH && top > 0) {
					state = RELEASE_TO_REFRESH;
					tipsTextView.setText(R.string.pull_to_refresh_release_label);
				} else if (state == RELEASE_TO_REFRESH && top <= 0) {
					state = PULL_TO_REFRESH;
					tipsTextView.setText(R.string.pull_to_refresh_pull_label);
				}
				header.setPadding(0, top, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only an UP in the release state starts a refresh. A CANCEL, or an UP in the pull
			// state, hides the header again. During a refresh the header stays fully shown until
			// onRefreshComplete.
			if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				header.setPadding(0, 0, 0, 0);
				tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
				progressBar.setVisibility(View.VISIBLE);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				state = PULL_TO_REFRESH;
				tipsTextView.setText(R.string.pull_to_refresh_pull_label);
				header.setPadding(0, -headerHeight, 0, 0);
			}
			if (ev.getAction() == MotionEvent.ACTION_UP && tracking) {
				int dx = x - startX;
				int dy = y - startY;
				// The row is taken at the start point. pointToPosition gives -1 outside any row,
				// so the position > 0 checks reject that as well as the header.
				int position = pointToPosition(startX, startY);
				// A swipe must move more than a third of the width and more than twice as far
				// sideways as vertically. With width 900, dx 350 and dy 100 pass, since 350 > 300
				// and 350 > 200.
				if (Math.abs(dx) > getWidth() / 3 && Math.abs(dx) > 2 * Math.abs(dy)) {
					// 横向滑动一行:删除该行(行内删除按钮上带着商品id),不再当作点击
					if (position > 0 && deleteListioner != null) {
						// getChildAt counts only visible children, so the adapter position is
						// turned into a child index.
						View row = getChildAt(position - getFirstVisiblePosition());
						View deleteButton = row == null ? null : row.findViewById(R.id.deleteOne);
						// Only a row whose delete button carries a tag is deleted, and the tag's
						// string form is the id passed on.
						if (deleteButton != null && deleteButton.getTag() != null) {
							// Passing CANCEL to the superclass instead of UP keeps ListView from
							// also treating the swipe release as an item click.
							ev.setAction(MotionEvent.ACTION_CANCEL);
							// 触摸事件处理完再删除:删除会重建列表,不能在列表处理本次触摸之前改掉它的数据
							final String id = deleteButton.getTag().toString();
							post(new Runnable() {
								@Override
								public void run() {
									deleteListioner.onDelete(id);
								}
							});
						}
					}
				} else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop && position > 0
						&& singleTapUpListenner != null) {
					// A tap must stay under touchSlop on both axes, e.g. a 10px drift with a slop
					// of 24. The callback receives no position.
					singleTapUpListenner.onSingleTapUp();
				}
			}
			// Cleared on every UP or CANCEL, so the next gesture sets a new start point.
			tracking = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新结束,收起头部
	 */
	public void onRefreshComplete() {
		// Resets to the pull state no matter what the current state is, and hides the progress bar
		// and the header.
		state = PULL_TO_REFRESH;
		tipsTextView.setText(R.string.pull_to_refresh_pull_label);
		progressBar.setVisibility(View.GONE);
		header.setPadding(0, -headerHeight, 0, 0);
	}

	/**
	 * 加载更多结束,允许下一次加载
	 */
	public void loadComplete() {
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且最后一行可见时加载更多(下拉刷新进行中不加载)
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !loading && state != REFRESHING && getCount() > 1
				&& getLastVisiblePosition() == getCount() - 1 && refreshListener != null) {
			// getCount includes the header, so more than 1 means at least one data row exists. The
			// flag is set before onLoad, so later idle stops at the bottom do nothing until
			// loadComplete.
			loading = true;
			refreshListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * onRefresh fires when a pull is released, and onLoad fires when scrolling stops with the last
	 * row visible.
	 */
	public interface OnRefreshListener {
		void onRefresh();

		void onLoad();
	}
}
