/*
 * Callback with one method, onSingleTapUp, taking no arguments.
 */
package com.welvivo.android.base;

public  interface ListViewonSingleTapUpListenner {
	void onSingleTapUp() ;
}
