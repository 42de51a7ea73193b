/*
 * A ListView with a pull-to-refresh header above the rows and a load-more footer below them; each
 * is hidden by a negative top padding equal to its measured height. While the first position is
 * visible, a downward drag sets the header padding to the drag distance minus header_height. State
 * flips between PULL_DOWN_REFRESH and RELEASE_REFRESH as that padding crosses 0, and lifting in
 * RELEASE_REFRESH pins the header, enters REFRESHING and posts addHeaderData. When scrolling
 * settles on the footer, the footer shows and addFooterData runs. Only hideHeader and hideFooter
 * end these states.
 */
package com.welvivo.android.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvivo.android.R;

/**
* 自定义全局下拉刷新上拉加载数据ListView
*/
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "RefreshListView";
	//下拉刷新
	private static final int PULL_DOWN_REFRESH = 1;
	//释放刷新
	private static final int RELEASE_REFRESH = 2;
	//正在刷新
	private static final int REFRESHING = 4;
	//HeaderView
	private ViewGroup header;
	//FooterView
	private View footer;
	//顶部HeaderViewiv箭头
	private ImageView iv_arrow;
	//顶部HeaderView显示状态TextView
	private TextView tv_state;
	//顶部HeaderView刷新时间TextView
	private TextView tv_time;
	//顶部HeaderView进度条
	private ProgressBar pb;
	//顶部HeaderView的额外顶部扩展HeaderView
	private View extraHeader;
	//顶部HeaderView的高度
	private int header_height;
	//底部FooterView的高度
	private int footer_height;
	//是否正在加载更多
	private boolean isLoadingFooterData;
	/**
	 * animation1 turns the arrow from 0 to -180 degrees on entering RELEASE_REFRESH, and
	 * animation2 turns it from -180 to -360 on going back; fillAfter keeps each end angle.
	 */
	private RotateAnimation animation1;
	private RotateAnimation animation2;
	//ListView中可见的第一个条目
	private int firstVisibleItem;
	
	/**
	 * Holds one of the three constants. REFRESHING lasts until hideHeader, and while it holds,
	 * drags do not move the header and load-more does not start.
	 */
	private int state=PULL_DOWN_REFRESH;
	/**
	 * A value of 0 means no start position is recorded; it is cleared on each up and set again by
	 * the first move when needed.
	 */
	private int startY;
	private int disY;
	private int lv_location_on_screen_y=0;
	//extraHeader在屏幕上的位置Y
	private int extra_header_locaiton_on_screen_y;
	//刷新监听事件
	private OnRefreshListViewLoadDataListener onRefreshListViewLoadDataListener;
	
	public RefreshListView(Context context) {
		super(context);
		init();
	}
	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public RefreshListView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init();
	}
	
	private void init() {
		initHeaderView();
		initAnimation();
		setListener();
		initFooterView();
	}
	
	/**
	 * 初始化HeaderView
	 */
	private void initHeaderView() {
		header = (ViewGroup) inflate(getContext(), R.layout.header, null);
		//默认header
		View default_header = header.findViewById(R.id.default_header);
		pb = (ProgressBar) header.findViewById(R.id.pb);
		iv_arrow = (ImageView) header.findViewById(R.id.iv_arrow);
		tv_state = (TextView) header.findViewById(R.id.tv_state);
		tv_time = (TextView) header.findViewById(R.id.tv_time);
		//添加顶部全局headerview
		addHeaderView(header);
		//设置progressBar默认不可见
		pb.setVisibility(INVISIBLE);
		//计算header宽高
		default_header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		//获取默认的header的高度
		header_height = default_header.getMeasuredHeight();
		//隐藏头部view使不在屏幕显示
		header.setPadding(0, -header_height, 0, 0);
	}
	
	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		animation1 = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(500);
		animation1.setFillAfter(true);
		animation2 = new RotateAnimation(-180f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation2.setDuration(500);
		animation2.setFillAfter(true);
	}
	
	/**
	 * 设置监听
	 */
	private void setListener() {
		setOnScrollListener(this);
	}
	
	/**
	 * 初始化FooterView
	 */
	private void initFooterView() {
		footer = inflate(getContext(), R.layout.footer, null);
		addFooterView(footer);
		//计算footerView高度
		footer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		footer_height = footer.getMeasuredHeight();
		footer.setPadding(0, -footer_height, 0, 0);
	}
	
	/**
	 * 添加额外自定义顶部扩展HeaderView
	 * @param extraHeader
	 */
	public void addExtraHeader(View extraHeader) {
		if(extraHeader != null) {
			this.extraHeader = extraHeader;
			header.addView(extraHeader);
		}
	}
	
	/**
	 * ListView滚动状态改变监听
	 * scrollState OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : 手指触摸滚动
	 * 		 OnScrollListener.SCROLL_STATE_FLING : 快速滚动
	 * 		 OnScrollListener.SCROLL_STATE_IDLE : 静止
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//是否满足加载更多数据条件
		boolean isLoadMoreData = false;
		//滚动停止或惯性滚动
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			// A touch scroll alone never starts a load; the check passes only when the list comes
			// to rest or starts a fling.
			isLoadMoreData = true;
		}
		//listView底部可见的Item位置
		int lastVisiblePosition = getLastVisiblePosition();
		//最后一个条目的位置(包含Footer)
		int lastDataPosition = getAdapter().getCount() - 1;
		// Loading starts only when the last adapter position, which includes the footer, is
		// visible and no load or header refresh is running; hideFooter() must be called to allow
		// the next one.
		if(isLoadMoreData && state != REFRESHING && lastVisiblePosition == lastDataPosition && !isLoadingFooterData) {
			//正在加载更多数据
			isLoadingFooterData = true;
			//显示设置Footer可见
			footer.setPadding(0, 0, 0, 0);
			//显示最后一条底部数据
			setSelection(getAdapter().getCount() - 1);
			// With no listener set, the footer still shows and isLoadingFooterData stays true,
			// which blocks further loads until hideFooter is called.
			if(onRefreshListViewLoadDataListener != null) {
				onRefreshListViewLoadDataListener.addFooterData();
			}
		}
		
	}
	
	/**
	 * ListView滚动过程中的监听
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Cached for onTouchEvent, which moves the header only while position 0, the header
		// itself, is the first visible.
		this.firstVisibleItem = firstVisibleItem;
	}
	
	/**
	 * 控制头部刷新显示区域
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//按下的y轴位置
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Lifting before the threshold just hides the header again; lifting in REFRESHING
			// changes nothing here.
			if(state == PULL_DOWN_REFRESH) {
				//header的paddingTop设为负数，让其不显示
				header.setPadding(0, -header_height, 0, 0);
			} else if(state == RELEASE_REFRESH) {
				//header的paddingTop置为0,完全显示 刷新中... , 并要进行刷新(切换状态为: 正在刷新)(调用方法)
				header.setPadding(0, 0, 0, 0);
				//切换状态正在刷新
				state = REFRESHING;
				tv_state.setText("正在加载");
				iv_arrow.clearAnimation();
				iv_arrow.setVisibility(View.INVISIBLE);
				pb.setVisibility(View.VISIBLE);
				if(onRefreshListViewLoadDataListener != null) {
					//等ListView处理完这次抬起(停止滚动)后再刷新, 刷新中不加载更多
					post(new Runnable() {
						@Override
						public void run() {
							onRefreshListViewLoadDataListener.addHeaderData();
						}
					});
				}
			}
			startY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Also covers a move whose down was not recorded; its first move becomes the origin,
			// so disY starts at 0.
			if(startY == 0) {
				// 获取到刚触摸下屏幕的一刹那的y轴位置,准确的
				startY = (int) ev.getY();
			}
			//正在加载页面不能下拉
			if(state == REFRESHING) {
				// While refreshing, moves still reach super.onTouchEvent below, so the list
				// scrolls but the header padding stays at 0.
				break;
			}
			if(lv_location_on_screen_y == 0) {
				//获取ListView在屏幕上的坐标
				int[] location = new int[2];
				getLocationOnScreen(location);
				lv_location_on_screen_y = location[1];
			}
			//移动时的y轴位置
			int moveY = (int) ev.getY();
			//移动的距离
			disY = moveY - startY;
			//临时的paddingtop的距离
			int top = -header_height + disY;
			//第一个条目可见且向下拉时才显示Header
			if(firstVisibleItem == 0 && disY >0 ) {
				// top > 0 means the drag exceeds header_height. With header_height 120, a 150 px
				// drag gives top 30 and RELEASE_REFRESH; pulling back to 100 px gives -20 and
				// PULL_DOWN_REFRESH again. Each flip turns the arrow once.
				if(state == PULL_DOWN_REFRESH && top > 0) {
					tv_state.setText("释放刷新");
					state = RELEASE_REFRESH;
					iv_arrow.startAnimation(animation1);
				} else if(state == RELEASE_REFRESH && top <= 0) {
					tv_state.setText("下拉刷新");
					state = PULL_DOWN_REFRESH;
					iv_arrow.startAnimation(animation2);
				}
				//不断让 Header 显示
				header.setPadding(0, top, 0, 0);
			}
			break;
		default:
			break;
		}
		// The event always goes on to ListView, so normal scrolling runs alongside the header
		// padding changes.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * 获取刷新数据事件接口监听
	 * @param onRefreshListViewLoadDataListener
	 */
	public void setOnRefreshListViewLoadDataListener(OnRefreshListViewLoadDataListener onRefreshListViewLoadDataListener) {
		this.onRefreshListViewLoadDataListener = onRefreshListViewLoadDataListener;
	}
	
	/**
	 * 隐藏顶部索引HeaderView并刷新时间
	 * @param isSuccessLoadData 判断是否加载到数据，数据加载成功刷新时间
	 */
	public void hideHeader(boolean isSuccessLoadData) {
		// Can be called in any state: it always hides the header and returns to PULL_DOWN_REFRESH,
		// which allows dragging and load-more again.
		state = PULL_DOWN_REFRESH;
		tv_state.setText("下拉刷新");
		pb.setVisibility(INVISIBLE);
		iv_arrow.setVisibility(View.VISIBLE);
		//隐藏头部view使不在屏幕显示
		header.setPadding(0, -header_height, 0, 0);
		// Only a successful load stamps tv_time, formatted with the device's date and time
		// settings; a failed load keeps the previous time.
		if(isSuccessLoadData){
			//刷新时间
			long currentTime = System.currentTimeMillis();
			//格式化时间
			String dateFormat = DateFormat.getDateFormat(getContext()).
					format(currentTime);
			String timeFormat = DateFormat.getTimeFormat(getContext()).
					format(currentTime);
			tv_time.setText(dateFormat+" "+ timeFormat);
		}
	}
	
	/**
	 * 隐藏底部FooterView
	 */
	public void hideFooter() {
		footer.setPadding(0, -footer_height, 0, 0);
		// Clearing this flag lets the next settle on the footer start another load.
		isLoadingFooterData = false;
	}
	
	/**
	 * 刷新和更新数据接口
	 * 当下拉ListView头部和上拉到尾部时回调该接口方法
	 */
	public interface OnRefreshListViewLoadDataListener {
		/**
		 * Runs on the UI thread through post, after the release touch has been handled.
		 */
		public void addHeaderData();
		/**
		 * Called directly from onScrollStateChanged, after the footer has been made visible.
		 */
		public void addFooterData();
	}
}
