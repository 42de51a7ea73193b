/*
 * Draws a two-state switch from a background bitmap, with a slide bitmap drawn at horizontal
 * offset left, which is kept between 0 and max. Dragging shifts left by each move's delta. On
 * release it snaps to the nearer end and sets isOpen; a tap first moves it to the opposite end, so
 * the snap flips the state. open, close and toggle set the same fields from code, and each path
 * calls the listener when one is set.
 */
package com.welvivo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welvivo.android.R;

public class MyToggleButton extends View {
	private Paint paint;
	private Bitmap bg;
	private Bitmap slide;
	private float startX;//按下点的X坐标
	private float downX;//按下点的X坐标(startX随移动更新, 这个不变)
	private float left=0;//滑动按钮当前X坐标
	private float min=0;//滑动按钮的最小X坐标
	private float max=0;//滑动按钮的最大X坐标
	private boolean isOpen;
	private static final String TAG = "MyToggleButton";
	private OnStateChangeListener onStateChangeListener;
	public MyToggleButton(Context context) {
		super(context);
		init();
	}
	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MyToggleButton(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init();
	}

	public boolean isOpen() {
		return isOpen;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view always takes the background bitmap's size, whatever the parent's measure specs
		// allow.
		setMeasuredDimension(bg.getWidth(), bg.getHeight());
	}
	//初始化界面代码
	private void init() {
		//创建画笔
		paint = new Paint();
		//加载背景图
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.switch_background);
		//加载滑动按键
		slide = BitmapFactory.decodeResource(getResources(), R.drawable.slide_button_background);
		
		// Far end of the slide's travel: a 100 px wide background and a 40 px slide give max 60.
		max = bg.getWidth() - slide.getWidth();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//绘制背景
		canvas.drawBitmap(bg, 0, 0, paint);
		//绘制滑动按钮
		canvas.drawBitmap(slide, left, 0, paint);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i(TAG, "按下");
			//记录按下点X坐标
			startX  = event.getX();
			downX = startX;
			break;
		case MotionEvent.ACTION_UP:
			Log.i(TAG, "弹起");
			//获取滑动结束的X坐标
			float upX = event.getX();
			//如果按下点和抬起点的X坐标相等，认为点击事件发生
			if(downX==upX){
				// 点击: 滑块移到另一端, 下面的判断随之反转开关
				left = isOpen?min:max;
			}
			
			// Snaps at the midpoint: with max 60, releasing at left 35 (35 >= 30) opens at 60, and
			// releasing at 25 closes at 0. The listener below fires on every release, even when
			// the state is unchanged.
			if(left>=max/2){
				left=max;
				isOpen=true;
			}else{
				left=0;
				isOpen=false;
			}
			invalidate();
			//监听开关改变
			if(onStateChangeListener!=null)
				onStateChangeListener.onStateChange(isOpen);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i(TAG, "移动");
			//获取滑动过程中新移到的点的坐标
			float moveX = event.getX();
			//获取本次移动的距离
			float offset = moveX - startX;
			//更改滑动坐标
			left += offset;
			//进行边界判断
			if(left<0){
				left=0;
			}
			if(left>max){
				left=max;
			}
			// The next move's offset is measured from this point, so left grows by each small step
			// rather than by the whole distance from the down point.
			startX = moveX;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
	//设置开关状态改变监听
	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}
	/**
	 * 由外部触发，打开开关
	 */
	public void open(){
		if(!isOpen){
			left=max;
			isOpen=true;
			invalidate();
			//监听开关改变
			if(onStateChangeListener!=null)
				onStateChangeListener.onStateChange(isOpen);
		}
	}
	/**
	 * 由外部触发，关闭开关
	 */
	public void close(){
		if(isOpen){
			left=0;
			isOpen=false;
			invalidate();
			//监听开关改变
			if(onStateChangeListener!=null)
				onStateChangeListener.onStateChange(isOpen);
		}
	}
	/**
	 * 由外部触发，反转开关
	 */
	public void toggle(){
		left=isOpen?min:max;
		isOpen = !isOpen;
		invalidate();
		//监听开关改变
		if(onStateChangeListener!=null)
			onStateChangeListener.onStateChange(isOpen);
	}
	
	public interface OnStateChangeListener{
		public void onStateChange(boolean isOpen);
	}
}
