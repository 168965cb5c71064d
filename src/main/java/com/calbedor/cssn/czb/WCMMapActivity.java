/*
 * Shows the maps of one channel as tabs, each hosting BaiduMapsActivity at a given latitude and
 * longitude. onCreate reads ChannelId from the intent, loads the channel for the header, creates
 * the Handler and only then starts a background thread, which posts its result to that Handler.
 * The thread downloads the channel's map.xml when the app is not offline, the network is up, and
 * the local file is missing or its stored update time in lmt.txt is judged stale against the
 * server's. It then parses the local file into MapInfo entries and sends them to the Handler,
 * which builds up to three tabs on the UI thread.
 */
package com.calbedor.cssn.czb;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.manage.MapInfoHelper;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.cssn.manage.UpdateTimeManage;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.MapInfo;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.io.File;
import java.util.List;

/**
 * 概述：地图页面
 * 
 * */

public class WCMMapActivity extends TabActivity  {
	/**
	 * Created in initHandler, which must run before initTabs starts the thread that sends to it.
	 */
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;
	private int m_nChannelId = 0;
	private Channel m_oChannel;

	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);

		m_oLayoutInflater = LayoutInflater.from(this);
		Intent intent  = getIntent();
		// Needs extras on the intent; a missing ChannelId reads as 0.
		m_nChannelId = intent.getExtras().getInt("ChannelId");
		ChannelService channelService = new ChannelService(getApplicationContext());
		try {
			// On failure m_oChannel stays null, and initHead then passes a null name to the
			// header.
			m_oChannel = channelService.findById(m_nChannelId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		initHead();
		initHandler();
		initTabs();
		
		ActivityManager.getInstance().addActivity(this);
	}

	@SuppressWarnings("unchecked")
	private void initTabs() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<MapInfo> mapInfoList = null;
				ChannelService channelService = new ChannelService(getApplicationContext());
				try {
					channelService.findById(m_nChannelId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					String sServerPath = channelService.getServerChannelPath(m_nChannelId) + "map.xml";
					String sChannelLocalPath = channelService.getLocalChannelPath(m_nChannelId);
					String sMapFileUrl = sChannelLocalPath + File.separator + "map.xml";
					
					String sServerUpdateTime = "";
					boolean bLoadFromServer = false;
					// When offline or without network, bLoadFromServer stays false and whatever
					// map.xml is stored locally is used.
					if(!SysSettingHelper.isOffline(WCMMapActivity.this) && Tool.checkNetWork(getApplicationContext())){
						if(!FileHelper.fileExists(sMapFileUrl)){
							bLoadFromServer = true;
						}else{
							String sLocalUpdateTime = UpdateTimeManage.getLocalUpdateTime(sChannelLocalPath + File.separator + "lmt.txt");
							sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime(getApplicationContext(), m_nChannelId);
							bLoadFromServer = UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
						}
					}
					if(bLoadFromServer){
						// Fetches the server map.xml into the local path; lmt.txt is rewritten
						// only when this reports success.
						boolean bResult = HttpClient.post(sServerPath, sMapFileUrl);
						if(bResult){
							// When the local file was missing, the server time was never fetched
							// above, so it is fetched here before being stored.
							if(StringHelper.isEmpty(sServerUpdateTime)){
								sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime(getApplicationContext(),m_nChannelId);
							}
							FileHelper.writeFile(sChannelLocalPath + File.separator + "lmt.txt", sServerUpdateTime,"utf-8");
						}
					}
					// Parsed from the local file even after a failed download; any exception in
					// this block is swallowed and leaves mapInfoList null.
					mapInfoList = MapInfoHelper.getMapInfo(getApplicationContext(), sMapFileUrl);
				} catch (Exception e) {
				}
				
				Message msg = handler.obtainMessage(101);
			    // Overwrites the 101 passed to obtainMessage; 1 is the only case the handler acts
			    // on.
			    msg.what = 1;
			    msg.obj = mapInfoList;
			    handler.sendMessage(msg);
			}
		}).start();
	}
	protected void initHandler() {
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					TabHost tabHost = getTabHost();
					ChannelService channelService = new ChannelService(getApplicationContext());
					List<MapInfo> mapinfos = (List<MapInfo>)msg.obj;
					// Null covers both a parse failure and a missing file; either way only a toast
					// is shown and no tabs are added.
					if(mapinfos==null||mapinfos.size()==0){
						Toast.makeText(getApplicationContext(), R.string.no_map_message, Toast.LENGTH_SHORT).show();
						return ;
					}
					try {
						
						int nSize = mapinfos.size();
						
						// 最多显示3个地图页签
						if(nSize>3){
							nSize = 3;
						}
						for(int i=0;i<nSize;i++){
							MapInfo mapInfo = mapinfos.get(i);
							String sName = mapInfo.getMapName();
							String sPosition = mapInfo.getMapPosition();
							String sTitle = mapInfo.getTitle();
							Intent intent = new Intent().setClass(WCMMapActivity.this,
									BaiduMapsActivity.class);  
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							
							// The position is "latitude,longitude", e.g. "39.9,116.4" gives 39.9
							// and 116.4; a bad value throws, stopping later tabs while earlier
							// ones stay.
							String[] aPosition = sPosition.split(",");
							
							intent.putExtra("title", sTitle);
							intent.putExtra("latitude", Double.parseDouble(aPosition[0]));
							intent.putExtra("longitude", Double.parseDouble(aPosition[1]));
							TabHost.TabSpec spec = tabHost.newTabSpec(sName).setIndicator(getTitleView(sName)).setContent(intent);
							tabHost.addTab(spec);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					tabHost.setCurrentTab(0);
					// Checks the full list size, not the capped count, so the tab bar is hidden
					// only when exactly one map exists.
					if(mapinfos.size()==1){
						tabHost.getTabWidget().setVisibility(View.GONE);
					}
					break;
				}
			}
		};
	}
	private View getTitleView(String _name) {
		View v = m_oLayoutInflater.inflate(R.layout.text_bottom_tab, null);
		TextView tabTitle = (TextView)v.findViewById(R.id.tab_title);
		tabTitle.setText(_name);
		return v;
	}
	
	private void initHead(){
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		CMyTextView headText = (CMyTextView)findViewById(R.id.header_title);
		int maxlength = headText.getMaxLength();
		// A channel that failed to load yields a null name for filterString.
		String sName = m_oChannel == null ? null : m_oChannel.getName();
		headText.setText(CMyTextView.filterString(sName,maxlength));
        ImageView logoview = (ImageView)findViewById(R.id.logo);
        logoview.setImageResource(R.drawable.return_btn_press);
        logoview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The logo acts as the back button and just closes this screen.
				 finish();
			}
		});
        
	}
}
