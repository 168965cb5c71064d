/*
 * Backs the channel-management list, where each row shows a channel name and an add or remove
 * button. The button is chosen by asking ChannelService whether the channel is in its subscribed
 * map. A click writes the subscription change through ChannelService, redraws the list with
 * notifyDataSetChanged and flags the hosting activity that data changed. The context passed in
 * must therefore be a ChannelListActivity, or the click throws a ClassCastException.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.czb.ChannelListActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;

import java.util.List;

/**
 * ChannelListAdapter：用于栏目管理界面中，所有栏目列表的显示
 */
public class ChannelListAdapter extends BaseAdapter{
	private final String TAG = this.getClass().getName();
	private Context context;
	private List<Channel> list;
	private AsyncImageLoader imageLoader;
	private ChannelService channelService;
	
	public ChannelListAdapter(Context _context, List<Channel> _list){
		context = _context;
		list = _list;
		imageLoader = new AsyncImageLoader(_context);
		channelService = new ChannelService(_context);
	}
	
	@Override
	public int getCount() {
   		return list.size();
	}

	@Override
	public Object getItem(int _position) {
		return list.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		// Row views are recycled, and the holder stored as the view's tag avoids repeated
		// findViewById calls.
		ChannelListItemView viewHolder;
		if(_convertView!=null){
			viewHolder=(ChannelListItemView)_convertView.getTag();
		}
		else{
			viewHolder=new ChannelListItemView();
			_convertView = LayoutInflater.from(context).inflate(R.layout.channels_listitem, null);
			
			viewHolder.nameView = (TextView)_convertView.findViewById(R.id.channel_item_title_tv);
			viewHolder.subscribeView = (ImageView)_convertView.findViewById(R.id.subscribe_image);
			_convertView.setTag(viewHolder);
		}
		//每次数据不同
		final Channel channel=list.get(_position);
		viewHolder.nameView.setText(channel.getName());
		// Reset to visible every time, because a recycled row may have been hidden for a regular
		// channel.
		viewHolder.subscribeView.setVisibility(View.VISIBLE);
		final int channelId = channel.getId();
		
		// A channel in the subscribed map is either regular, with no button, or gets a remove
		// button; any other channel gets an add button.
		if(channelService.isInChannelMap(channelId)){
			// Exceptions from findById or isRegular are printed, and the row is still returned.
			try {
				//该栏目存在于数据库中，并且不是常驻栏目，即此栏目是已订阅栏目
				boolean isRegular = channelService.findById(channelId).isRegular();
				if(isRegular){//常驻栏目，没有删除按钮
					viewHolder.subscribeView.setVisibility(View.GONE);
				}
				else{
					viewHolder.subscribeView.setImageResource(R.drawable.channel_item_remove_selector);
					viewHolder.subscribeView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View _v) {
							channelService.unsubscribeChannelFromDB(channel.getId());
							
							// Redrawing re-runs getView for the visible rows, so each button is
							// chosen again from ChannelService's current state.
							ChannelListAdapter.this.notifyDataSetChanged();
							((ChannelListActivity)context).setDataChannged(true);
							Log.d(TAG, "\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + channelId);
						}
					});
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			viewHolder.subscribeView.setImageResource(R.drawable.channel_item_add_selector);
			viewHolder.subscribeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View _v) {
					//添加订阅
					channelService.subscribeChannel2DB(channel);
					
					// The redraw chooses this row's button again from ChannelService after the
					// subscription is written.
					ChannelListAdapter.this.notifyDataSetChanged();
					
					
					((ChannelListActivity)context).setDataChannged(true);
					
					Log.d(TAG, "\ufffd\ufffd\ufffd\ufffd" + channelId);
				}
			});
		}
		
		return _convertView;
	}
	
	class ChannelListItemView{
		TextView nameView;
		ImageView subscribeView;
	}

}
