/*
 * Requests an access token on a background thread as soon as the screen is created. The thread
 * reports through the handler: what 1 means success (toast, RESULT_OK, finish), and anything else
 * means failure (hide the progress bar, show the not-bound text and stay open). The caller that
 * started this screen for a result acts only on RESULT_OK.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.oauth.OAuth2Util;
import com.calbedor.util.CMyLog;

/**
 * 微博授权页：用 cs.xml 配置的应用 key、secret、回调地址换取 access token（OAuth2Util），
 * 保存 token、有效期和用户 id 后以 RESULT_OK 返回；失败时留在本页显示未绑定。
 */
public class Authorize2Activity extends BaseActivity {
	private static final String TAG = "Authorize2Activity";

	private View m_oProgressBar;
	private TextView m_oStateText;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorize_layout);
		m_oProgressBar = findViewById(R.id.progressBar);
		m_oStateText = (TextView) findViewById(R.id.textview);

		// The handler is created in onCreate on the main thread, so handleMessage runs there and
		// can touch views; the worker thread only sends message codes.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Toast.makeText(getApplicationContext(), R.string.bangding_weibo_success, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					m_oProgressBar.setVisibility(View.GONE);
					m_oStateText.setText(R.string.not_bangding_weibo_count);
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OAuth2Util.getInstance().requestAccessToken(getApplicationContext());
					// Reached only when requestAccessToken returned without throwing; any
					// exception sends 0 instead.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					CMyLog.e(TAG, String.valueOf(e));
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}
