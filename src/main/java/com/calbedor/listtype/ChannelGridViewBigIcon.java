/*
 * Shows the child channels of a channel as a grid of larger icon tiles. The column width defaults
 * to 72 dp and can be changed through setColumnWidth. preparedView applies that width and a 20 dp
 * vertical spacing. getView binds each Channel's name and icon, with a default thumbnail until the
 * async loader delivers a bitmap.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridViewBigIcon extends BaseListTypeHandler {

	/**
	 * Column width in dp; it stays 72 unless setColumnWidth is given a positive value.
	 */
	private int m_nColumnWidth=72;
	
	@Override
	public List getDataList(int _channelId, int _pageIndex, int _dataRequestMode) {
		List data = new ArrayList();
		// If the channel service throws, the exception is printed and the empty list is returned.
		ChannelService channelService = new ChannelService(m_oContext);
		try {
			data = channelService.getChildren(_channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	@Override
	public boolean showList() {
		return false;
	}
	@Override
	public void preparedView(Context _context, AbsListView _gridview) {
		((GridView)_gridview).setColumnWidth(DensityUtil.dip2px(_context, m_nColumnWidth));
		
		((GridView)_gridview).setVerticalSpacing(DensityUtil.dip2px(_context, 20));
		// The width is converted from dp to pixels here on each call, so setColumnWidth only takes
		// effect if it is called before this method.
		CMyLog.i("ChanneGridViewBigIcon", "setColumnWidth:"+m_nColumnWidth);
	}
	public void setColumnWidth(int _columnWidth)
	{
		// Zero or negative widths are ignored; for example, setColumnWidth(0) leaves the width at
		// 72.
		if(_columnWidth>0)
			this.m_nColumnWidth = _columnWidth;
	}
	/**获取栏目列的的服务号
	 * @see com.calbedor.listtype.BaseListTypeHandler#getListDataType()
	 */
	@Override
	public int getListDataType() {
		return AppConstants.OBJ_TYPE_CHANNEL;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId,Context context) {
		View v = convertView;
		if(v== null)
		{
			v = inflater.inflate(R.layout.channel_gridview_bigicon_item_layout, parent, false);
		}
		Channel chnl = (Channel)_dataList.get(position);
		TextView tv = (TextView) v.findViewById(R.id.chnl_grid_item_name);
		ImageView img = (ImageView)v.findViewById(R.id.chnl_grid_item_ic);
		tv.setText(chnl.getName());
		try {
			// The default thumbnail is set before loading, so a reused cell does not show the
			// previous channel's icon. Unlike ChannelGridView, no scale type is set here.
			img.setImageResource(R.drawable.channel_thumb_default);//默认图片
		    String sImageUrl = chnl.getIcon();
			if (!StringHelper.isEmpty(sImageUrl)) {
				// A non-null result is shown at once; a null result leaves the default thumbnail
				// for the callback to replace.
				Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,_channelId,img, new MyImageCallback());
				if (image != null) {
					img.setImageBitmap(image);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while binding makes the method return null rather than a partly bound
			// cell.
			v = null;//若出错返回null
		}
		return v;
	}

}
