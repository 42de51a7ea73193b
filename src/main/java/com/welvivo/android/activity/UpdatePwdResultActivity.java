/*
 * Shows the outcome screen after registration or a password change, chosen by the "type" extra.
 * Its complete button returns to MainActivity with the earlier activities cleared and a tab index
 * picked from the same type.
 */
package com.welvivo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.base.MainActivity;

public class UpdatePwdResultActivity extends BaseActivity {
	private Intent intent = new Intent();
	private TextView title;
	private TextView showresult;
	private Button complete;
	private int type = 0;//0:表示注册成功，1表示修改密码
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepwd_result);
		Intent intent = getIntent();
		// A missing extra yields -1, which matches neither branch, so the layout's own title and
		// text stay and complete() adds no tab value.
		type = intent.getIntExtra("type", -1);
		complete = (Button) findViewById(R.id.complete) ;
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				complete();
			}
		});
		
		//显示操作结果
		showresult = (TextView)findViewById(R.id.show_result);		
		title = (TextView) findViewById(R.id.up_title);
		if(type == 0){
			title.setText("注册成功");
			showresult.setText("用户注册成功！");
		}else if(type == 1){
			title.setText("修改成功");
			showresult.setText("密码修改成功！");
		}
	}
	//完成
	private void complete(){
		
		// Uses the intent field, not the intent received in onCreate.
		intent.setClass(UpdatePwdResultActivity.this, MainActivity.class);
		//清空activity栈
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Example: type 0 sends tabHostValue 3, and type 1 sends 4.
		if(type == 0){//从注册页面跳转到首页
			intent.putExtra("tabHostValue", 3);
		}else if(type == 1){//从修改密码页面跳转到首页
			intent.putExtra("tabHostValue", 4);
		}
		
		startActivity(intent);
		// Finishing removes this screen, so back does not return to it.
		finish();
	}
	
}
