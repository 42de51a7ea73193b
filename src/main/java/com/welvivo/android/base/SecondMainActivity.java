/*
 * Secondary screen with a title bar whose left button, like a left-to-right fling, starts
 * MainActivity with the tabHostValue this screen was launched with, then finishes and plays a
 * slide-right animation. Both paths pass bundle as extras, so onCreate must build it before either
 * can run.
 */
package com.welvivo.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvivo.android.R;

public class SecondMainActivity extends BaseActivity
{
	int tabHostValue = 0;							// tab页常量

	private TextView main_tab_top;					// 标题栏
    private Button main_bt_top_left;				// 标题栏左侧按钮

    private GestureDetector gestureDetector;		// 手势监测
    private Intent intent;							// 启动Activity意图
    private Bundle bundle;							// 新建Bundle对象

    private final int SLIDE_LEFT = 0;				// 向左滑动
    private final int SLIDE_RIGHT = 1;				// 向右滑动

	/**
	 * 创建
	 * */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.second_main_activity);

        main_tab_top = (TextView) findViewById(R.id.second_main_tab_top);		// 标题栏
        main_tab_top.setVisibility(View.VISIBLE);
        main_bt_top_left = (Button)findViewById(R.id.second_main_bt_top_left);
        main_bt_top_left.setOnClickListener(new btLeftOnclickListener());
        main_tab_top.setText("");		// 第二页的标题
        main_bt_top_left.setText("");			// 返回首页按钮文字

        // The launching intent must carry tabHostValue as an Integer; a missing extra would fail
        // when it is unboxed.
        tabHostValue = (Integer) this.getIntent().getSerializableExtra("tabHostValue");
		bundle = new Bundle();
		bundle.putInt("tabHostValue", tabHostValue);
		// Touches reach this detector only through onTouchEvent below.
		gestureDetector = new GestureDetector(this, onGestureListener);
    }

    /**
     * 按钮监听事件-标题集合
     * */
    class btLeftOnclickListener implements View.OnClickListener{
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the title bar's left button is handled; clicks from any other view id fall
			// through the switch.
			case R.id.second_main_bt_top_left:
         		intent = new Intent().setClass(SecondMainActivity.this, MainActivity.class).putExtras(bundle);
    	      	startActivity(intent);
    	      	finish();
    	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);		//动画
				break;
			}
		}
	}
	/**
	 * 重载触摸事件函数
	 * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	/**
	 * 手势监听器
	 * */
	private GestureDetector.OnGestureListener onGestureListener
			= new GestureDetector.SimpleOnGestureListener()
	{
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	    {
	        // Only horizontal distance matters.
	        float x = e2.getX() - e1.getX();

	        // A positive x means the finger moved right: down at x=100 and up at x=300 gives 200
	        // and SLIDE_RIGHT, while a fling with no horizontal movement does nothing.
	        if(x > 0)
	        {
	            doResult(SLIDE_RIGHT);
	        }
	        else if(x < 0)
	        {
	            doResult(SLIDE_LEFT);
	        }
	        // The fling counts as consumed whether or not it led anywhere.
	        return true;
	    }
	};

	/**
	 * 处理滑动顺序
	 * @param action
	 */
	public void doResult(int action)
	{
	    // Only SLIDE_RIGHT has a case, so left flings leave the screen in place.
	    switch(action)
	    {
	        case SLIDE_RIGHT:
	        	intent = new Intent().setClass(SecondMainActivity.this, MainActivity.class).putExtras(bundle);
	        	startActivity(intent);
	        	finish();
	            // Runs right after finish so the outgoing and incoming screens slide toward the
	            // right.
	            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	            break;
	    }
	}

}
