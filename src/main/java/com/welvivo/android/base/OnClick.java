/*
 * Gesture listener that finishes the given activity as soon as a touch goes down.
 */
package com.welvivo.android.base;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnClick extends GestureDetector.SimpleOnGestureListener{
	private Activity activity;
	public OnClick(Activity activity){
		this.activity=activity;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Finishing on onDown means any touch closes the activity.
		this.activity.finish();
		return false;
	}

}
