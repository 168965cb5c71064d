/*
 * Posts the intent's title, abstract and url as editable text to the current weibo account.
 * Sending checks the token first: if it is valid, post runs at once; otherwise the authorize
 * screen opens, and only its RESULT_OK refreshes the account line and posts. Worker threads report
 * through one handler: 0 carries the account name, 1 means the post succeeded and closes the
 * screen, and 2 means it failed and enables the button again.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.oauth.OAuth2Util;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;
import com.calbedor.weibo.CMyUser;
import com.calbedor.weibo.CMyWeibo;
import com.calbedor.weibo.CMyWeiboHelper;

/**
 * 分享到微博：由文档详细页打开（extras title、abstract、url，微博类型见 OAuth2Util.getCurWeibo），
 * 显示要发的文字（可修改）和当前帐号；发送时 token 无效则先打开 Authorize2Activity 授权，再发这条微博。
 */
public class ShareActivity extends BaseActivity {
	private static final String TAG = "ShareActivity";
	/**
	 * Request code that ties the authorize screen's result to the send that started it.
	 */
	private static final int REQUEST_AUTHORIZE = 1;

	private EditText m_oContentEdit;
	private TextView m_oAccountText;
	private View m_oSendButton;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);

		TextView titleText = (TextView) findViewById(R.id.share_wb_title);
		// The QQ title is used only when the current weibo equals OAuth2Util.WEIBO_QQ; any other
		// value gets the Sina title.
		titleText.setText(OAuth2Util.WEIBO_QQ.equals(OAuth2Util.getInstance().getCurWeibo())
				? R.string.share_to_qq : R.string.share_to_sina);
		m_oContentEdit = (EditText) findViewById(R.id.share_editbox_desc);
		m_oContentEdit.setText(getShareText());
		m_oAccountText = (TextView) findViewById(R.id.account_info);
		m_oSendButton = findViewById(R.id.do_postmicroblog_button);
		m_oSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CMyWeiboHelper.getInstance(ShareActivity.this).tokenIsValidate()) {
					post();
				} else {
					startActivityForResult(new Intent(ShareActivity.this, Authorize2Activity.class), REQUEST_AUTHORIZE);
				}
			}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:// 帐号
					m_oAccountText.setText((String) msg.obj);
					break;
				case 1:// 发送成功
					Toast.makeText(getApplicationContext(), R.string.weibo_share_success, Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 2:// 发送失败
					Toast.makeText(getApplicationContext(), R.string.weibo_share_error, Toast.LENGTH_SHORT).show();
					// post disabled the button to prevent a second send while one is running;
					// enabling it here allows a retry.
					m_oSendButton.setEnabled(true);
					break;
				default:
				}
			}
		};
		showAccount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When authorization is cancelled or fails, nothing happens and the button stays enabled.
		if (requestCode == REQUEST_AUTHORIZE && resultCode == RESULT_OK) {
			showAccount();
			post();
		}
	}

	/**
	 * 标题、摘要和地址，以空格分开
	 */
	private String getShareText() {
		Bundle bundle = getIntent().getExtras();
		StringBuilder text = new StringBuilder();
		if (bundle != null) {
			// Example: title "T", an empty abstract and url "U" give "T U". The space is added
			// only when text already exists, so there is never a leading space or a double space.
			String[] keys = { "title", "abstract", "url" };
			for (int i = 0; i < keys.length; i++) {
				String sValue = bundle.getString(keys[i]);
				if (!StringHelper.isEmpty(sValue)) {
					text.append(text.length() > 0 ? " " : "").append(sValue);
				}
			}
		}
		return text.toString();
	}

	/**
	 * 显示授权帐号的昵称，未授权时提示登录
	 */
	private void showAccount() {
		final CMyWeiboHelper helper = CMyWeiboHelper.getInstance(this);
		// With no valid token, no network call is made.
		if (!helper.tokenIsValidate()) {
			m_oAccountText.setText(R.string.please_login);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CMyUser user = helper.getCMyWeiboInstance().showUser(helper.getUid());
					handler.obtainMessage(0, user.getScreenName()).sendToTarget();
				} catch (Exception e) {
					// On failure no message is sent, so the account view keeps its current text.
					CMyLog.e(TAG, String.valueOf(e));
				}
			}
		}).start();
	}

	/**
	 * 发送编辑框中的文字
	 */
	private void post() {
		// The text is read on the UI thread before the worker starts and captured as final, so
		// edits made after tapping do not change what is sent.
		final String sText = m_oContentEdit.getText().toString();
		final CMyWeiboHelper helper = CMyWeiboHelper.getInstance(this);
		m_oSendButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CMyWeibo weibo = helper.getCMyWeiboInstance();
					weibo.updateStatus(sText);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					CMyLog.e(TAG, String.valueOf(e));
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}
}
