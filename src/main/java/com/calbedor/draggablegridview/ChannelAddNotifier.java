/*
 * Callback through which a listener receives a Channel to add.
 */
package com.calbedor.draggablegridview;

import com.calbedor.persistent.Channel;

public interface ChannelAddNotifier{
	public void addChannel(Channel channel);
}
