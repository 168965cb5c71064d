/*
 * Opens the page named by the intent's "url" extra inside a WebView with JavaScript turned on.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 列表中链接（视频链接或文字链接）打开的页面：显示 "url" 所指的网页
 */
public class LianJieRVActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lian_jie);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links followed on the page load in this WebView instead
		// of being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
