package com.welvivo.android.base;

import android.app.Dialog;
import android.content.Context;

import com.welvivo.android.R;

/**
 * 加载中进度对话框
 * Dialog.dismiss() itself posts to the thread that created the dialog when called from another
 * thread, so ThreadUtil may dismiss it from its worker thread.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Returns the dialog without showing it; callers show and dismiss it themselves.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}
}
