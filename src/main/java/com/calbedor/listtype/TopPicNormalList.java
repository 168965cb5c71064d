/*
 * Binds each document to a plain row of title and creation time, and builds a carousel header from
 * the leading documents flagged as top stories. getTopHeadView copies documents until the cap or
 * the first one not marked "top". It returns that count with the header layout, so the count
 * equals the number of leading documents placed in the header.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.cssn.adapter.ImageSwitcherAdapter;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.view.CMyTextView;
import com.calbedor.widget.GuideGallery;

import java.util.ArrayList;
import java.util.List;

/*
 * 头版，头条的列表，其中的list的每一个item的view为普通显示(显示该新闻的标题和发布时间)
 */
public class TopPicNormalList extends BaseListTypeHandler 
{

	/**
	 * Leading top documents from the last getTopHeadView call, shared with that call's adapter.
	 */
	public List topPicDataList; //头条图片集合

    public GuideGallery images_ga;
    
	@Override
	public View getView(LayoutInflater inflater,View convertView, ViewGroup parent, int position,
			List _dataList, int _channelId,Context context) {
		final Document data=(Document)_dataList.get(position); 
    	
    	View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.normallist_item_layout, parent, false);
		}
			
		CMyTextView sectionTitleTV=(CMyTextView)v.findViewById(R.id.doc_title);					
		TextView sectionTimeTV=(TextView)v.findViewById(R.id.doc_release_time);
	    
	    // filterString shortens the title to the view's own maximum length.
	    int maxlength = sectionTitleTV.getMaxLength();
	    sectionTitleTV.setText(CMyTextView.filterString(data.getTitle(), maxlength));
	    // The creation time is shown as stored, without date formatting.
	    sectionTimeTV.setText(data.getCrTime());

		return v;
	}

	@Override
	public Object[] getTopHeadView(List _dataList, Activity _appActivity,int _channelId,Fragment fragment) 
	{
		final int nMaxIconSize = AppConstants.MAINPAGE_TOPPIC_MAX_SIZE;
		int nUsedSise = 0;
		topPicDataList=new ArrayList();
		
		// The scan stops at the first non-top document: flags 1,1,0,1 give two items, and the
		// fourth is skipped although flagged. A missing "top" key counts as not top.
		for(int i=0;i<nMaxIconSize && i<=_dataList.size()-1 ;i++){
			Document doc = (Document)_dataList.get(i);
			if(! "1".equals(doc.getParams().get("top")) ) //是否头条
			{
				break;
			}
			topPicDataList.add(doc);
			nUsedSise++;
		}  		
		
		LayoutInflater inflater = (LayoutInflater)_appActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View picLayout = inflater.inflate(
				R.layout.imageswitcher, null, false);		
		images_ga = (GuideGallery) picLayout.findViewById(R.id.image_wall_gallery);
		
		ImageSwitcherAdapter imageAdapter = new ImageSwitcherAdapter(this.topPicDataList, _appActivity, _channelId,fragment);
		images_ga.setAdapter(imageAdapter);
		
		// 设置图片轮播时的点样式
		LinearLayout pointLinear = (LinearLayout) picLayout.findViewById(R.id.gallery_point_linear);
		for (int i = 0; i < topPicDataList.size(); i++) {
			ImageView pointView = new ImageView(_appActivity);
			// Dots wrap their drawable's size, and equal weights spread them across the row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		    
			pointView.setLayoutParams(lp);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.lunb_ico1);
			} else {
				pointView.setBackgroundResource(R.drawable.lunb_ico2);
			}
			pointLinear.addView(pointView);
		}	

		// nUsedSise equals topPicDataList.size(); it is zero when the first document is not top.
		return new Object[] { nUsedSise, picLayout};
	}
	
	@Override
	public List getDataList(int _channelId, int _pageIndex,int _dataRequestMode) {
		// Delegates unchanged to the base class.
		return super.getDataList(_channelId, _pageIndex, _dataRequestMode);
	}
}
