/*
 * Feeds the draggable home-page grid with the user's subscribed channels in four columns, with
 * regular channels shown in grey. Dragging reorders both the in-memory list and the position
 * column of channels_tb. Deleting hands the channel to a ChannelAddNotifier and unsubscribes it.
 * addChannel subscribes a channel and signals the grid through the registered observer.
 * setChannelAddNotifier and observer registration must happen before deleteItem and addChannel are
 * called.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.draggablegridview.ChannelAddNotifier;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.ScreenArgumentsHepler;

import java.util.List;

/**
 * 用于首页，显示用户订阅的栏目
 */
public class SubscribeChannelAdapter extends BaseDraggableGridAdapter implements
		ChannelAddNotifier {
	private List<Channel> mChannels;

	private Context mContext;

	private final String TAG = "SubscribeChannelAdapter";

	private ChannelAddNotifier mNotifier;

	/**
	 * @param context
	 * @param channels
	 *            订阅栏目
	 */
	public SubscribeChannelAdapter(Context context, List<Channel> channels) {
		mContext = context;
		mChannels = channels;
	}

	@Override
	public int regularCount() {
		// Counts regular channels anywhere in the list, not just a leading run.
		int regularCount = 0;

		for (Channel channel : mChannels) {
			if (channel.isRegular())
				regularCount++;

		}

		return regularCount;
	}

	@Override
	public int itemPadding() {
		// Converts 5 density-independent pixels to pixels, e.g. a density of 2.0 gives 10.
		return (int) (5 * ScreenArgumentsHepler.mDensity);
	}

	public int getCount() {
		return mChannels.size();
	}

	@Override
	public View view(int index) {
		TextView tv = (TextView) LayoutInflater.from(mContext).inflate(
				R.layout.channel_grid_item_layout, null);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (22 * ScreenArgumentsHepler.mDensity)));
		tv.setText(mChannels.get(index).getName());
		if (mChannels.get(index).isRegular()) {
			tv.setTextColor(Color.GRAY);
		}
		return tv;
	}

	@Override
	public int rowCount() {
		int rowNum = (int) Math
				.ceil(getCount() * 1.0 / columnCount());
		if (rowNum == 0)
			rowNum = 1;
		return rowNum;

	}

	@Override
	public int columnCount() {
		return 4;
	}

	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		Channel channel = mChannels.get(originalPosition);
		
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase database = dbHelper.getWritableDatabase();

	    // Moving forward closes the gap: for 1 to 3, the rows at positions 2 and 3 shift down to 1
	    // and 2.
	    if(originalPosition < newPosition) {
	    	database.execSQL("UPDATE channels_tb SET position = position - 1 " +
	        		"WHERE position > " +originalPosition+ " AND position <= " +newPosition);
	    }
		 
	    // Moving backward opens room: for 3 to 1, the rows at 1 and 2 shift up to 2 and 3.
	    if(originalPosition >newPosition) {
	    	database.execSQL("UPDATE channels_tb SET position = position + 1 " +
	        		"WHERE position < " +originalPosition+ " AND position >= " +newPosition);
	    }
	    
	    // The moved channel takes the target slot last, after the others have shifted.
	    database.execSQL("UPDATE channels_tb SET position = " +newPosition+
	    		" WHERE channel_id = " +channel.getId());
	    
	    database.close();
	    
		// The list is updated the same way so its indices keep matching the stored positions.
		mChannels.remove(originalPosition);
		mChannels.add(newPosition, channel);

	}

	@Override
	public void deleteItem(int itemIndex) {
		Log.d(TAG, "remove view at position " + itemIndex);
		Channel channel = mChannels.get(itemIndex);
		// The notifier receives the channel before it is unsubscribed from the database.
		mNotifier.addChannel(channel);
		
		ChannelService channelService =  new ChannelService(mContext);
		channelService.unsubscribeChannelFromDB(channel.getId());
	}

	@Override
	public void addChannel(Channel channel) {
		ChannelService channelService = new ChannelService(mContext);
		//添加订阅
		channelService.subscribeChannel2DB(channel);
		mDataSetObserver.onChanged();
	}

	public void setChannelAddNotifier(ChannelAddNotifier notifier) {
		mNotifier = notifier;
	}

}
