/*
 * Edits the channel subscription. onCreate takes the subscribed list from ChannelService and
 * records its ids, binds two drag-drop grids whose adapters pass channels to each other, and loads
 * the remaining channels on a worker thread that hands them to mHandler. On leaving, goBack
 * compares the current id order with the recorded one to choose the result.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.calbedor.cssn.adapter.SubscribeChannelAdapter;
import com.calbedor.cssn.adapter.UnsubscribeChannelAdapter;
import com.calbedor.draggablegridview.DragDropGridView;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目订阅：上面是已订阅栏目（固定栏目在前且不可动），点击取消订阅，长按拖动排序；
 * 下面是 allchannels.xml 中其余的栏目，点击订阅。有改动时返回 RESULT_OK，主页据此重建页签。
 */
public class ChannelEditActivity extends BaseActivity {

	private final String TAG = "ChannelEditActivity";

	private ChannelService mChannelService;
	/** 已订阅栏目：就是 ChannelService 的栏目列表，主页的页签也由它生成 */
	private List<Channel> mSubscribeChannels;
	/**
	 * Starts empty and is shown at once; it can receive channels the user unsubscribes before the
	 * background list arrives, which is why the handler merges rather than replaces.
	 */
	private List<Channel> mUnsubscribeChannels = new ArrayList<Channel>();
	/** 进入时已订阅栏目的id顺序，离开时比较以判断是否有改动 */
	private List<Integer> mOriginalIds;

	private DragDropGridView mUnsubscribeGridView;
	private UnsubscribeChannelAdapter mUnsubscribeAdapter;

	/**
	 * 未订阅栏目在后台线程加载完成后，在主线程中放入下面的网格
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the list that the loader thread sends with obtainMessage below.
			List<Channel> channels = (List<Channel>) msg.obj;
			for (Channel channel : channels) {
				// 加载期间被取消订阅的栏目已经在列表中
				if (!containsChannel(mUnsubscribeChannels, channel.getId())) {
					mUnsubscribeChannels.add(channel);
				}
			}
			// Setting the same adapter again makes DragDropGridView rebuild its cells from the now
			// larger list, because adding to the list directly does not notify the grid.
			mUnsubscribeGridView.setAdapter(mUnsubscribeAdapter);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_edit_layout);
		mChannelService = new ChannelService(getApplicationContext());
		mSubscribeChannels = mChannelService.getChannelList();
		// channelIds copies the ids into a new list, so later changes to mSubscribeChannels leave
		// this snapshot unchanged.
		mOriginalIds = channelIds(mSubscribeChannels);

		SubscribeChannelAdapter subscribeAdapter = new SubscribeChannelAdapter(this, mSubscribeChannels);
		mUnsubscribeAdapter = new UnsubscribeChannelAdapter(this, mUnsubscribeChannels);
		// 两个网格互相接收对方点出的栏目
		subscribeAdapter.setChannelAddNotifier(mUnsubscribeAdapter);
		mUnsubscribeAdapter.setChannelAddNotifier(subscribeAdapter);

		DragDropGridView subscribeGridView = (DragDropGridView) findViewById(R.id.subscrible_channel_gridview);
		subscribeGridView.setAdapter(subscribeAdapter);
		mUnsubscribeGridView = (DragDropGridView) findViewById(R.id.unsubscrible_channel_gridview);
		mUnsubscribeGridView.setAdapter(mUnsubscribeAdapter);

		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Channel> channels = mChannelService.getUnSubscribeChannels();
					// If loading throws, no message is sent and the lower grid keeps only the
					// channels unsubscribed on this screen.
					mHandler.obtainMessage(0, channels).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, "load unsubscribed channels failed", e);
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * 已订阅栏目的集合或顺序变了时返回 RESULT_OK
	 */
	private void goBack() {
		// List.equals compares both content and order. Example: [1, 2, 3] against [1, 3, 2]
		// differs and gives RESULT_OK, while removing a channel and putting it back in the same
		// place compares equal. Without setResult the caller gets RESULT_CANCELED.
		if (!mOriginalIds.equals(channelIds(mSubscribeChannels))) {
			setResult(RESULT_OK);
		}
		finish();
	}

	private static List<Integer> channelIds(List<Channel> channels) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Channel channel : channels) {
			ids.add(channel.getId());
		}
		return ids;
	}

	/**
	 * Linear search by id, used by the handler to avoid adding a channel twice.
	 */
	private static boolean containsChannel(List<Channel> channels, int id) {
		for (Channel channel : channels) {
			if (channel.getId() == id) {
				return true;
			}
		}
		return false;
	}
}
