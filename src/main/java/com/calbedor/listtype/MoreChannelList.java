/*
 * Lists the child channels of a channel as plain name rows, with no "more" footer. For the page
 * index 100000, getDataList first skips the channels the navigation bar already shows.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class MoreChannelList extends BaseListTypeHandler {

	
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList,int _channelId ,Context context) {
		Channel data = (Channel) _dataList.get(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.morechannellist_item_layout, parent, false);
		}
		TextView docTitle = (TextView) v.findViewById(R.id.channel_name);// 栏目名称
		docTitle.setText(data.getName());
		return v;
	}
	
	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List data = new ArrayList();
		ChannelService channelService = new ChannelService(m_oContext);
		List childList=new ArrayList();
		try {
			// If the channel service throws, the exception is printed and the empty list is used,
			// so an empty result is returned.
			childList = channelService.getChildren(_channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int index=0;
		// 更多页面跳过导航栏已显示的栏目
		if(_pageIndex==100000)
			index=AppConstants.CHANNEL_NAV_SHOW_NUM;
		
		// With N children and a start index k, this copies children k to N-1; if k is N or more,
		// the result is empty.
		for (int i=index;i<childList.size();i++) {
			data.add(childList.get(i));
		}
		return data;
	}
	
	/**获取栏目列的的服务号
	 * @see com.calbedor.listtype.BaseListTypeHandler#getListDataType()
	 */
	@Override
	public int getListDataType() {
		return AppConstants.OBJ_TYPE_CHANNEL;
	}
	
	@Override
	public boolean isAddMoreViewInFoot()
	{
		//更多栏目不需要更多
		return false;
	}

}
