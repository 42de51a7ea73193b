/*
 * Shows a promotion page: the "detail_url" extra, passed through GlobalUtil.convertImgUrl, is
 * loaded into a WebView with JavaScript turned on.
 */
package com.welvivo.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welvivo.android.R;
import com.welvivo.android.base.BaseActivity;
import com.welvivo.android.util.GlobalUtil;

/**
 * 活动页面(广告图点击后打开的网页)
 */
public class HuoDongActivity extends BaseActivity {

	private ImageView back;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huodong_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
		// an external browser.
		webView.setWebViewClient(new WebViewClient());
		// 相对地址补全为服务器地址
		webView.loadUrl(GlobalUtil.convertImgUrl(getIntent().getExtras().getString("detail_url")));
	}
}
