/*
 * A menu screen with two rows that both open RegistActivity, using the bundle flags "forget" and
 * "update" to choose its mode; the back arrow closes the screen.
 */
package com.welvivo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;

public class ModifyPassActivity extends BaseActivity {
	private ImageView back;
	private RelativeLayout modpass,findpass;
	/**
	 * Both listeners share this intent and bundle. Each click sets both flags, so a value left
	 * over from an earlier click never carries into the next one.
	 */
	private Intent intent =new Intent();
	private Bundle bundle=new Bundle();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypass_activity);

		modpass=(RelativeLayout) findViewById(R.id.modpass);
		findpass=(RelativeLayout) findViewById(R.id.findpass);
		findpass.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				bundle.putBoolean("forget", true);		          
				bundle.putBoolean("update", false);
				// putExtras copies the bundle's current entries into the intent at the moment of
				// the click.
				intent.setClass(ModifyPassActivity.this, RegistActivity.class).putExtras(bundle);
				startActivity(intent);
			}
		});
		modpass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bundle.putBoolean("update", true);
				bundle.putBoolean("forget", false);
		        intent.setClass(ModifyPassActivity.this, RegistActivity.class).putExtras(bundle);
		        
				startActivity(intent);
			}
		});
		back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
               finish();
			}
		});
	}
	
	

}
