/*
 * Shows every channel in a list. A worker thread loads the channels and posts them to mHandler,
 * which hides the progress bar and sets the adapter. The adapter reports changes through
 * setDataChannged, and goBack turns that flag into RESULT_OK.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.calbedor.cssn.adapter.ChannelListAdapter;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;

import java.util.List;

/**
 * 栏目管理的列表形式：列出 allchannels.xml 中的所有栏目，每行一个订阅/取消订阅按钮
 * （ChannelListAdapter）。有改动时返回 RESULT_OK。
 */
public class ChannelListActivity extends BaseActivity {

	private final String TAG = "ChannelListActivity";

	private ListView mListView;
	private View mProgressBar;
	/** 是否订阅或取消订阅过栏目，由 ChannelListAdapter 设置 */
	private boolean mDataChanged = false;

	/**
	 * 所有栏目在后台线程加载完成后，在主线程中显示
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress bar is hidden whether or not loading worked; a null obj means the load
			// failed, and the list then stays empty.
			mProgressBar.setVisibility(View.GONE);
			if (msg.obj != null) {
				mListView.setAdapter(new ChannelListAdapter(ChannelListActivity.this, (List<Channel>) msg.obj));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_listlayout);
		mListView = (ListView) findViewById(R.id.channel_list);
		mProgressBar = findViewById(R.id.channel_list_pgb);
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		final ChannelService channelService = new ChannelService(getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Channel> channels = null;
				try {
					channels = channelService.loadALLChannels(0);
				} catch (Exception e) {
					Log.e(TAG, "load all channels failed", e);
				}
				// The message is sent even after a failure (with null) so the progress bar is
				// always removed.
				mHandler.obtainMessage(0, channels).sendToTarget();
			}
		}).start();
	}

	/**
	 * @param _changed 栏目订阅是否有改动
	 */
	public void setDataChannged(boolean _changed) {
		// The last call wins, so a later false hides an earlier change.
		mDataChanged = _changed;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		if (mDataChanged) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
