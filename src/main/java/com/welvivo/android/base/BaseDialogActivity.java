/*
 * Dialog-styled activity that shows the base_dialog_activity layout and closes itself when its OK
 * button is pressed; it keeps no state.
 */
package com.welvivo.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvivo.android.R;

/**
 * 弹出窗BaseDialogActivity
 *
 */
public class BaseDialogActivity extends Activity{
	private Button button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_dialog_activity);

		button =(Button)findViewById(R.id.comm_ok);
		button.setOnClickListener(new buttonOnClickListener());

	}
	class buttonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Finishing is the only action, so the dialog returns no result.
			finish();
		}
	}
}
