/*
 * Shows the user's recipient name, phone and address from a per-user preferences file and lets the
 * user edit and save them. Saving sends the values to the server through ThreadUtil. On a
 * successful reply the handler writes the same values back to that file and to "musername", then
 * closes the screen; on failure it shows the server's error text. Users whose stored type is 1 see
 * the fields read-only, with no save button.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.DesUtil;
import com.welvivo.android.util.ThreadUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class MyInfoActivity extends BaseActivity {

	private ImageView back;
	private TextView save;
	private EditText name,tel,address;
	/**
	 * Filled by modUserInfo and read again by the handler, so the saved values are those sent, not
	 * the field contents at reply time.
	 */
	private String nameText,telText,addressText;
	private ThreadUtil threadUtil;
	private HashMap<String, String> hashMap=new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_activity);
		name=(EditText) findViewById(R.id.name);
		tel=(EditText) findViewById(R.id.tel);
		address=(EditText) findViewById(R.id.address);
		SharedPreferences sp2 = getSharedPreferences("loginInfo", MODE_PRIVATE);
		// The file name ends with the user id, so each user has separate address data; with no
		// stored id it uses the id 0.
		SharedPreferences sp = getSharedPreferences("addressInfo" + sp2.getInt("id", 0), MODE_PRIVATE);
		name.setText(sp.getString("name", ""));
		tel.setText(sp.getString("tel", ""));
		address.setText(sp.getString("address", ""));
		back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyInfoActivity.this.finish();
			}
		});
		save=(TextView) findViewById(R.id.save);
		//添加权限控制
		if(sp2.getInt("type", 0)==1){
			save.setVisibility(View.GONE);
			name.setEnabled(false);
			tel.setEnabled(false);
			address.setEnabled(false);
			
		}
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modUserInfo();
				
			}
		});
	}
	
	/**
	 * 修改收货人信息
	 */
	public void modUserInfo(){
		nameText=name.getText().toString();
		telText=tel.getText().toString();
		addressText=address.getText().toString();
		
		threadUtil = new ThreadUtil(handler);
		hashMap.clear();
		
		// Empty fields are left out of the request, but on success they are still stored locally
		// as empty strings.
		if (StringUtils.isNotEmpty(nameText)) {
			// Name, address and id are encrypted with DesUtil; phone and type are sent as plain
			// text.
			hashMap.put("name", DesUtil.encrypt(nameText, "YOUR_KEY"));
		}
		
		if (StringUtils.isNotEmpty(telText)) {
			hashMap.put("tel", telText);
		}
		
		if (StringUtils.isNotEmpty(addressText)) {
			hashMap.put("address", DesUtil.encrypt(addressText, "YOUR_KEY"));
		}
		
		SharedPreferences sp = getSharedPreferences("loginInfo", MODE_PRIVATE);
		
		hashMap.put("id", DesUtil.encrypt(sp.getInt("id", 0) + "", "YOUR_KEY"));
		hashMap.put("type", sp.getInt("type", 0) + "");
		
		threadUtil.doStartRequest(false, "modUserInfo", hashMap, this, true);
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// success
				SharedPreferences sp2 = getSharedPreferences("loginInfo", MODE_PRIVATE);
				SharedPreferences sp = getSharedPreferences("addressInfo" + sp2.getInt("id", 0), MODE_PRIVATE);
				
				SharedPreferences.Editor edit = sp.edit();
				
				// The local copy is written only after the server reports success.
				edit.putString("name", nameText);
				edit.putString("tel", telText);
				edit.putString("address", addressText);
				
				edit.commit();
				
				//保存用户名
				sp2.edit().putString("musername", nameText).commit();
				finish();
				break;
			case 2:// fail
				
				// A failure reply must carry an "error" string in its bundle for this toast.
				Toast.makeText(MyInfoActivity.this, msg.getData().getString("error").toString(), Toast.LENGTH_LONG).show();
				
				break;
			}
		};
	};
}
