/*
 * Shows the result of a submitted order using the launching intent's extras: the order number, the
 * total, the delivery mode and a tip that depends on the payment flag. The complete button opens
 * the order history with IntentType "ResultBack". The back button returns to MainActivity with tab
 * value 0. Both buttons finish this screen, so it does not stay on the back stack.
 */
package com.welvivo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.MainActivity;

/**
 * 订单提交结果
 */
public class PayResultActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		// The launching intent must carry extras, because every value below is read from this
		// bundle. Any nonzero flag shows the waiting-for-payment tip.
		Bundle bundle = getIntent().getExtras();
		// flag：0 货到付款等，1 支付宝，2 微信支付
		int flag = bundle.getInt("flag", 0);
		((TextView) findViewById(R.id.tip)).setText(flag == 0 ? "订单提交成功" : "订单提交成功，等待支付");
		((TextView) findViewById(R.id.orderNum)).setText(bundle.getString("number"));
		((TextView) findViewById(R.id.orderPrice)).setText("￥" + bundle.getFloat("totalPrice"));
		((TextView) findViewById(R.id.orderMode)).setText(bundle.getString("transport"));
		findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayResultActivity.this, MyOrderHistory.class);
				intent.putExtra("IntentType", "ResultBack");
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity, so pressing
				// back there does not return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("tabHostValue", 0);
				startActivity(intent);
				finish();
			}
		});
	}
}
