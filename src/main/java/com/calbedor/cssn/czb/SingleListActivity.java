/*
 * Shows one channel's items in a pull-to-refresh list with a header row, plus a grid, for the
 * channel whose ID comes in the launching intent's extras. onCreate wires the views, resolves the
 * channel through ChannelService and only then builds the title bar and loads page 1. One flag
 * taken from the intent decides two things: whether the title bar with its return button is shown,
 * and whether the back key closes this screen itself or defers to the superclass.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.view.CMyTextView;
import com.calbedor.widget.CMyListView;
import com.calbedor.widget.CMyRefreshListView;

public class SingleListActivity extends ListBaseActivity  {
	/**
	 * Stays null if the channel lookup in onCreate throws; initHead copes with that by showing a
	 * null-filtered title.
	 */
	private Channel m_oChannel = null;
	/**
	 * False when the page is opened as a host page ("HostPage" extra true); then the header is
	 * hidden and back-key handling is left to the superclass.
	 */
	private boolean m_bShowTitle = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.activityCreate(savedInstanceState);
		
		setContentView(R.layout.singlelistpage_layout);
		
		this.m_oPullRefreshListView = (CMyRefreshListView)this.findViewById(R.id.pulllistview);
		m_oItemlist = m_oPullRefreshListView.getListView();
		
	   //设置下拉刷新监听器
		m_oPullRefreshListView.setRefreshView(R.layout.pull_to_refresh_header);
		m_oPullRefreshListView.setOnRefreshListener("news",this);
		
		//add head view for list
		m_oTopHeadLayout = getLayoutInflater().inflate(R.layout.top_head_layout, null);
		((CMyListView)m_oItemlist).addHeaderView(m_oTopHeadLayout, null, false);
		
		//add bottom load all layout
		initBottomMoreLayout();
		
		m_oGridViewlist = (GridView)this.findViewById(R.id.gridview);
		
		loading_layout = (RelativeLayout)this.findViewById(R.id.loading_layout);
		this.m_oGridViewLoading = (RelativeLayout)this.findViewById(R.id.gridview_loading);

		// The list and the grid get the same item-click handling, so whichever view the layout
		// shows reacts alike.
		setOnListItemClickListener(m_oItemlist);
		setOnListItemClickListener(m_oGridViewlist);
		
		Intent oIntent = getIntent();
		Bundle bundle = oIntent.getExtras();
		m_nCurrChannelID = bundle.getInt("ChannelId");		
		// A missing "HostPage" extra reads as false, so by default the title bar is shown.
		m_bShowTitle = !bundle.getBoolean("HostPage");
		
		ChannelService channelService = new ChannelService(getApplicationContext());
		// On any failure here the channel stays null and the list type keeps whatever value it
		// already had.
		try{
			m_oChannel = channelService.findById(m_nCurrChannelID);
			m_sCurrChnlListType = m_oChannel.getType();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	
		// initHead must run after the extras and channel are read, because it depends on
		// m_bShowTitle and m_oChannel.
		initHandler();
		initHead();
		setData(1);
		
		ActivityManager.getInstance().addActivity(this);
	}
	
	private void initHead() {
		 RelativeLayout headerLayout =(RelativeLayout)findViewById(R.id.header);
		 if(!m_bShowTitle)
			headerLayout.setVisibility(View.GONE);
		 else
		{
				CMyTextView headText = (CMyTextView) findViewById(R.id.header_title);
				// With no channel the title text is built from null, so the lookup failure does
				// not stop the screen from opening.
				String sName = m_oChannel == null ? null : m_oChannel.getName();
				int maxlength = headText.getMaxLength();
				headText.setText(CMyTextView.filterString(sName, maxlength));
		        
				ImageView logoview = (ImageView) findViewById(R.id.logo);
				logoview.setImageResource(R.drawable.return_ic);
				logoview.setOnClickListener(new View.OnClickListener() {// 返回
							@Override
							public void onClick(View v) {
								finish();
							}
						});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean bRet = false;
		
		// Only the first back press counts (repeat count 0); held-key repeats go to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			if(this.m_bShowTitle)
			{
				finish();
				bRet = true;
			}
			else
				bRet = super.onKeyDown(keyCode, event);
		}
		else
		  bRet = super.onKeyDown(keyCode, event);
		
		return bRet;
	}
	
	
}
