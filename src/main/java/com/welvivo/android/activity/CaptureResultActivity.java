/*
 * Shows the details of one scanned item. onCreate binds a back button and seven text views, then
 * reads a JSON string from the intent extra "jsonObject", takes the first entry of its
 * "securityinfo" array and copies that entry's fields into the views.
 */
package com.welvivo.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;

/**
 * 扫描结果
 */
public class CaptureResultActivity extends BaseActivity{
	
	private ImageView back;
	private TextView winename,degree,outdate,receivingdate,deliverymans,CPhone,CAddress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_result_activity);
		back=(ImageView)findViewById(R.id.back);
		// The back arrow closes only this screen and returns to the previous one.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CaptureResultActivity.this.finish();
			}
		});
		winename=(TextView)findViewById(R.id.winename);
		degree=(TextView)findViewById(R.id.degree);
		outdate=(TextView)findViewById(R.id.outdate);
		receivingdate=(TextView)findViewById(R.id.receivingdate);
		deliverymans=(TextView)findViewById(R.id.deliverymans);
		CPhone=(TextView)findViewById(R.id.CPhone);
		CAddress=(TextView)findViewById(R.id.CAddress);
		// If the extra is absent, the views keep their layout text; getExtras() itself must be
		// non-null here.
		if (getIntent().getExtras().getString("jsonObject")!=null) {
			String resultStr=getIntent().getExtras().getString("jsonObject").toString();
			JSONArray memberArr=com.alibaba.fastjson.JSONObject.parseObject(resultStr).getJSONArray("securityinfo");
			// Only index 0 is shown; an empty array makes this call fail.
			JSONObject member=memberArr.getJSONObject(0);
			winename.setText(member.getString("winename"));
			// For example, "12" shows as "12°"; a missing key shows "null°".
			degree.setText(member.getString("degree")+"°");
			outdate.setText(member.getString("outdate"));
			receivingdate.setText(member.getString("receivingdate"));
			deliverymans.setText(member.getString("deliverymans"));
			CPhone.setText(member.getString("CPhone"));
			CAddress.setText(member.getString("CAddress"));
		}
	}

}
