/*
 * Main tabbed screen: sets the header title from the "appname" server setting or the app_name
 * string, then loads first-level channels on a background thread. The channel list goes to a
 * main-thread handler as a what=1 message, which adds one tab per channel up to
 * CHANNEL_NAV_SHOW_NUM, then fixed search ("-1") and more ("-2") tabs, and selects the first tab.
 * The handler field must be set before initTabs starts its thread, which fixes the call order in
 * onCreate. The options menu offers an exit item.
 */
package com.calbedor.cssn.czb;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.util.List;

public class WCMAppActivity extends TabActivity {
	private Handler handler = null;
	private LayoutInflater m_oLayoutInflater = null;
	private static final String TAG = "WCMAppActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		

		initHeaderTitle();				
		
		m_oLayoutInflater = LayoutInflater.from(this);
		// Must come before initTabs: the worker thread reads the handler field and would throw if
		// it were still null.
		initHandler();
		initTabs();
		
		// Registers this activity with ActivityManager's shared instance.
		ActivityManager.getInstance().addActivity(this);
	}
	
	//根据配置的appname创建软件标题,如果为空使用app_name字符串
	private void initHeaderTitle(){
		CMyTextView oHeaderTitle = (CMyTextView) findViewById(R.id.header_title);
		String sHeaderTitle = null;
		try {
			// A failed lookup is only logged, leaving the title null so the fallback below
			// applies.
			sHeaderTitle = ServerConfigInfoHelper.getConfigInfo(getApplicationContext(), "appname");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringHelper.isEmpty(sHeaderTitle)) {
			sHeaderTitle = getResources().getString(R.string.app_name);
		}
		
		// The title is passed through filterString with the view's maximum length before being
		// shown.
		int maxlength = oHeaderTitle.getMaxLength();
		oHeaderTitle.setText(CMyTextView.filterString(sHeaderTitle, maxlength));
	}
	
	private void initTabs(){
		new Thread(new Runnable(){
			public void run(){
				// Stays null if loading fails; the message is still sent, so the fixed tabs are
				// built regardless.
				List oChannelList = null;
				ChannelService oChannelService = new ChannelService(getApplicationContext());
				try{
					oChannelList = oChannelService.getFirstlevelChannels();
				}
				catch(Exception e){
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage(101);
				// Overwrites the 101 passed to obtainMessage with 1, the only value handleMessage
				// acts on.
				msg.what = 1;
				msg.obj = oChannelList;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	protected void initHandler(){
		handler = new Handler(){
			public void handleMessage(Message msg){
		    	switch(msg.what){
		    		// Runs on the UI thread because the handler was created in onCreate. If oChannelList
		    		// is null, size() throws inside the try, so only the search and more tabs get
		    		// added.
		    		case 1:{
				    	TabHost tabHost = getTabHost();
				    	ChannelService oChannelService = new ChannelService(getApplicationContext());
						List oChannelList = (List) msg.obj;
						Channel oChannel = null;
				    	try{
				    		// Stops at the list size or CHANNEL_NAV_SHOW_NUM, whichever comes
				    		// first; an exception partway through keeps tabs already added.
				    		for (int i=0; i<oChannelList.size() && i<AppConstants.CHANNEL_NAV_SHOW_NUM; i++) {
				    			oChannel = (Channel) oChannelList.get(i);
				    			String sName = oChannel.getName();
				    			String sType = oChannel.getType();
				    			int id = oChannel.getId();
				    			// The tab's activity is chosen from the channel type, and its
				    			// intent carries the channel id and HostPage=true.
				    			Class activityClass = ListTypeHelper.getActivityClass(getApplicationContext(), sType);
				    			Intent intent= new Intent().setClass(WCMAppActivity.this, activityClass);
				    			Bundle oBundle = new Bundle();
				    			oBundle.putInt("ChannelId", id);
				    			oBundle.putBoolean("HostPage", true);
				    			intent.putExtras(oBundle);
				    			
				    			String sIcon = oChannelService.getChannelIconPath(oChannel);
				    			TabHost.TabSpec spec = tabHost.newTabSpec(id+"")
					    			.setIndicator(getTitleView(sName, sIcon))
					    			.setContent(intent);
				    			tabHost.addTab(spec);
				    		}
				    	}
				    	catch(Exception e){
				    		e.printStackTrace();  
				    	}
				    	// SearchActivity
				    	Intent searchintent= new Intent().setClass(WCMAppActivity.this, SearchActivity.class);
						TabHost.TabSpec spec = tabHost.newTabSpec("-1") // 固定为-1
			    			.setIndicator(getTitleView(getResources().getString(R.string.search), R.drawable.tab_ic_search))
			    			.setContent(searchintent);
						tabHost.addTab(spec);
						
						// MoreActivity
				    	Intent moreintent= new Intent().setClass(WCMAppActivity.this, MoreActivity.class);
				    	spec = tabHost.newTabSpec("-2") // 固定为-2
			    			.setIndicator(getTitleView(getResources().getString(R.string.more), R.drawable.tab_ic_more))
			    			.setContent(moreintent);
				    	tabHost.addTab(spec);
				    	
				    	// Selects the first channel's tab, or the search tab when no channel tabs
				    	// were added.
				    	tabHost.setCurrentTab(0);	
			    		break;
		    		}
		    	}
			}
		};	
	}
	
	// 使用本地图标文件路径
	private View getTitleView(String _name, String _iconPath) {
		View v = m_oLayoutInflater.inflate(R.layout.bottom_tab_indicator, null);
		
		ImageView tabIcon = (ImageView) v.findViewById(R.id.tab_icon);
		TextView tabTitle = (TextView) v.findViewById(R.id.tab_title);
		// The icon is set only when the file exists; otherwise the layout's own image stays.
		if (FileHelper.fileExists(_iconPath)) {
			Uri uri = Uri.parse(_iconPath);
			tabIcon.setImageURI(uri);
		}
	
		tabTitle.setText(_name);
		return v;
	}
	
	private View getTitleView(String _name, int _resource) {
		View v = m_oLayoutInflater.inflate(R.layout.bottom_tab_indicator, null);
		
		ImageView tabIcon = (ImageView) v.findViewById(R.id.tab_icon);
		TextView tabTitle = (TextView) v.findViewById(R.id.tab_title);
		
		tabIcon.setImageResource(_resource);
		tabTitle.setText(_name);
		
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CMyLog.i(TAG, " Menu item Id:" + item.getItemId());
		boolean handled = false;
	    switch(item.getItemId()){ // 响应每个菜单项(通过菜单项的ID)
	        // Exit goes to Tool.exit; any other item falls back to the default handling.
	        case R.id.exit: 
	        	Tool.exit(this);
	            handled = true;
	            break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	            break;
	    }
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); // 获得MenuInflater对象
		inflater.inflate(R.menu.menu, menu); // 将菜单文件R.menu.menu加载到menu中
		// Returning true lets the inflated menu be displayed.
		return true;
	}
}
