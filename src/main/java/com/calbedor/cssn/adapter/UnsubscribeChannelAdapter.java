/*
 * Feeds a four-column draggable grid with one text cell per channel in the list given to the
 * constructor, showing regular channels in gray. The list is held as given, so grid edits change
 * the caller's list too. Deleting a cell passes its channel to the notifier set with
 * setChannelAddNotifier and then drops it from the list. addChannel appends and signals the
 * inherited data set observer, so setChannelAddNotifier must be called before any delete.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.draggablegridview.ChannelAddNotifier;
import com.calbedor.persistent.Channel;
import com.calbedor.util.ScreenArgumentsHepler;

import java.util.List;

public class UnsubscribeChannelAdapter extends BaseDraggableGridAdapter implements ChannelAddNotifier{
	private final String TAG = "UnsubscribeChannelAdapter";
	private Context mContext;
    private ChannelAddNotifier mNotifier;
	private List<Channel> mChannels;
	public UnsubscribeChannelAdapter(Context context, List<Channel> channels){
		mContext = context;
		mChannels = channels;
	}
	@Override
	public int regularCount() {
		int count = 0;
		for(Channel item: mChannels){
			if(item.isRegular()){
				count++;
			}
		}
		return count;
	}

	@Override
	public int itemPadding() {
		// Converts 5 dp to pixels with the stored density factor, e.g. a density of 2.0 gives 10
		// px, truncated to int.
		return (int) (5 * ScreenArgumentsHepler.mDensity);
	}

	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public View view(int position) {
		TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.channel_grid_item_layout, null);
		// Cell height is 22 dp in pixels, e.g. 33 px at density 1.5.
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (22 * ScreenArgumentsHepler.mDensity)));
		tv.setText(mChannels.get(position).getName());
		if(mChannels.get(position).isRegular()){
			tv.setTextColor(Color.GRAY);
		}

		return tv;
	}

	@Override
	public int rowCount() {
		// Rounds up so a partly filled row counts, e.g. 9 channels over 4 columns gives 2.25 and
		// then 3 rows; an empty list gives 0, which is raised to 1 below.
		int rowNum = (int) Math.ceil(1.0*getCount()/columnCount());
        //至少需要一行
        if(rowNum == 0){
            rowNum = 1;
        }
		return rowNum;
	}

	@Override
	public int columnCount() {
		return 4;
	}

	@Override
	public void reorderItems(int originalPosition, int newPosition) {

	}

	@Override
	public void deleteItem(int position) {
		Log.d(TAG, "remove view at position " + position);
		// The channel is read before removal so the notifier still gets it; removing shifts every
		// later index down by one, and no observer is signalled here.
		Channel channel = mChannels.get(position);
		mNotifier.addChannel(channel);
		mChannels.remove(position);
	}

	@Override
	public void addChannel(Channel channel) {
		mChannels.add(channel);
		// mDataSetObserver comes from the base class and makes the grid re-read its count and
		// views.
		mDataSetObserver.onChanged();
	}

    public void setChannelAddNotifier(ChannelAddNotifier notifier){
        mNotifier = notifier;
    }
}
