/*
 * Builds the app's main screen: a slide-out menu list whose items open other screens, start or
 * cancel offline download, or switch day/night mode, plus a row of channel tabs backed by a
 * ViewPager. onCreate must run initLayout before initTabs, because initTabs adds tabs through the
 * TabHost and TabsAdapter that initLayout creates. The channel list comes from ChannelService and
 * is also put into ListBaseFragment's static fields. The current tab survives recreation through
 * the saved-instance bundle and pause/resume through mCurrentIndex. When the channel editor
 * returns RESULT_OK, all tabs are removed and both init methods run again.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.cssn.adapter.MenuAdapter;
import com.calbedor.cssn.adapter.TabsAdapter;
import com.calbedor.download.OfflineDownload;
import com.calbedor.fragment.ListBaseFragment;
import com.calbedor.persistent.AppMenu;
import com.calbedor.persistent.Channel;
import com.calbedor.service.ChannelService;
import com.calbedor.util.CMyLog;
import com.calbedor.util.Tool;
import com.calbedor.util.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  概述：APP主页
 */
public class WCMMainActivity extends BaseFragmentActivity {

	public static final String CHANNEL_CHANGED_ACTION = "channels_changed";
	/**
	 * 重新编辑栏目请求码
	 */
	public final int CHANNEL_EDIT_REQUEST = 1;
	private final String TAG = "";

	private ChannelService channelService;

	private Map<Channel, Channel> channelCache = new HashMap<Channel, Channel>();

	private List<Channel> mDataList;
	
	/**
	 * Holds each tab's title view in tab order, one per channel added by initTabs; only the first
	 * is given the selected colour there.
	 */
	public  List<TextView>tabTitleViews = new ArrayList<TextView>();

	private TabHost mTabHost;

	private ImageView mConfigView, mAddChannelView;

	private HorizontalScrollView mChannelScrollView;

	private ViewPager mContentViewPager;

	private TabsAdapter mTabsAdapter;
	
	/**
	 * Set from the TabHost in onPause and reapplied in onResume; a value of 0 is not reapplied.
	 */
	private int mCurrentIndex = 0;//当前页签
	
	// 侧滑菜单布局
	public static ListView list_content;
	
	
	/**
	 * Starts true, is set false when a show or hide animation of the side menu starts, and true
	 * again when it ends.
	 */
	AtomicBoolean isFinish = new AtomicBoolean(true);
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initSlideMenu();

		setContentView(R.layout.main_app);
		channelService = new ChannelService(getApplicationContext());
		// 初始化布局
		initLayout();
		// 初始化tab
		initTabs();

		// Restores the tab stored under "index" by onSaveInstanceState; this only works after
		// initTabs has added the tabs.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTab(savedInstanceState.getInt("index"));
		}
		new UpdateManager(this).checkUpdate(1);
	}

	private void initSlideMenu() {
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		/** 菜单数据：图标、标题、类型 */
		mConfigView = (ImageView) findViewById(R.id.main_menu_iv);
		// Static, and reassigned each time initLayout runs, including the rerun from
		// onActivityResult.
		list_content = (ListView) findViewById(R.id.list_content);

		int[] iconIds = new int[] { R.drawable.sz_ico1, R.drawable.sz_ico2,
									R.drawable.sz_ico3, R.drawable.sz_ico4,
									R.drawable.sz_ico5, R.drawable.sz_ico6,
									R.drawable.sz_ico7 };
		// The sixth title names the mode to switch to: in night theme it shows the day-mode
		// string, otherwise the night-mode string.
		String[] titles = new String[] { "栏目订阅", "收藏", "消息推送", "搜索", "离线下载", getString(isNightTheme() ? R.string.menu_day_mode : R.string.menu_night_mode), "设置" };
		int types[] = new int[] {1,2,3,4,5,6,7};
		List<AppMenu> menus = new ArrayList<AppMenu>();
		// titles, iconIds and types are parallel arrays. The loop is bounded by titles.length, so
		// the other two need at least as many entries. The types 1 to 7 are the case values in
		// onItemClick below.
		for (int i = 0; i < titles.length; i++) {
			AppMenu menu = new AppMenu();
			menu.type = types[i];
			menu.iconId = iconIds[i];
			menu.title = titles[i];
			menus.add(menu);
		}
		
		final MenuAdapter adapter = new MenuAdapter(this, menus);
		list_content.setAdapter(adapter);

		mConfigView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 侧滑栏显示隐藏的动画效果
				if (list_content.getVisibility() == View.INVISIBLE) {
					AnimationService animationService = new AnimationService();
					AnimationService.AnimationData data = new AnimationService.AnimationData();
					// X scale stays at 1 while Y goes from 0 to 1, so the menu unfolds vertically;
					// it is marked VISIBLE only in onAnimationEnd.
					data.fromX = 1f;
					data.toX = 1f;
					data.fromY = 0f;
					data.toY = 1f;
					animationService.runScaleAnimation(list_content, data, 300, 0, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							isFinish.set(false);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							list_content.setVisibility(View.VISIBLE);
							isFinish.set(true);
						}
					});
				} else {
					// Any state other than INVISIBLE, VISIBLE or GONE alike, takes this branch,
					// which folds Y from 1 to 0 and marks the list INVISIBLE when done.
					AnimationService animationService = new AnimationService();
					AnimationService.AnimationData data = new AnimationService.AnimationData();
					data.fromX = 1f;
					data.toX = 1f;
					data.fromY = 1f;
					data.toY = 0f;
					animationService.runScaleAnimation(list_content, data, 300, 0, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							isFinish.set(false);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							list_content.setVisibility(View.INVISIBLE);
							isFinish.set(true);
						}
					});
					
				}

			}
		});

		list_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The AppMenu is read from the row view's tag, not looked up by position; a row
				// without that tag would fail here on menu.type.
				AppMenu menu = (AppMenu) view.getTag();
				switch (menu.type) {
					/*
					 * 栏目定制
					 */
					case 1: {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								ChannelEditActivity.class);
						// Started for a result so onActivityResult can rebuild the tabs when the
						// editor returns RESULT_OK.
						startActivityForResult(intent, CHANNEL_EDIT_REQUEST);
					}
						break;
					// 收藏
					case 2: {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								FavouriteListActivity.class);
						startActivity(intent);
					}
						break;
					// 推送
					case 3: {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								PushListActivity.class);
						startActivity(intent);
					}
						break;
					// 搜索
					case 4: {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								SearchActivity.class);
						startActivity(intent);
					}
						break;
					// 离线下载
					case 5: {
						TextView downloadTv = (TextView) view
								.findViewById(R.id.title);
						OfflineDownload download = OfflineDownload
								.getInstance();
						// Acts as a toggle: a running or finished download is cancelled and the
						// label reset; otherwise the row's title view is handed to the download
						// before it starts and the label becomes the cancel text.
						if (download.isDownloading() || download.isFinished()) {
							download.cancel();
							downloadTv.setText(R.string.offline_download);
						} else {
							download.initDownloadArgs(
									getApplicationContext(), downloadTv);
							download.download();
							downloadTv
									.setText(R.string.cancel_download);
						}

					}
						break;
					/*
					 * 白天/夜间模式
					 */
					case 6: {
						TextView dayNightTextView = (TextView) view
								.findViewById(R.id.title);

						changeDayNight();
						// The theme is read again after switching, so the label names the opposite
						// of the new mode.
						boolean isNightTheme = isNightTheme();

						/** 切换白天/夜间模式后更新菜单文字 */
						if (isNightTheme) {
							dayNightTextView.setText(R.string.menu_day_mode);
						} else {
							dayNightTextView
									.setText(R.string.menu_night_mode);
						}
					}
						break;
					//设置
					case 7: {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								SettingActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
		});

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mChannelScrollView = (HorizontalScrollView) findViewById(R.id.channel_scrollview);
		// Any touch on the channel strip hides the side menu at once, without animation; returning
		// false leaves the touch to the scroll view.
		mChannelScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				list_content.setVisibility(View.INVISIBLE);
				return false;
			}
		});
		mContentViewPager = (ViewPager) findViewById(R.id.content_vp);
		// Joins the TabHost, ViewPager and channel strip; a rerun of initLayout replaces it and
		// calls setup on the TabHost again.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mContentViewPager,
				mChannelScrollView);
	}

	/**
	 * 初始化TAB页，添加到ViewPager
	 */
	private void initTabs() {
		// Read fresh on each call, so the rebuild after editing picks up added, removed or
		// reordered channels.
		mDataList = channelService.getChannelList();//得到符合条件的所有栏目
		// These static fields are shared with the fragments; index is reset to the first channel
		// on every rebuild.
		ListBaseFragment.channels = mDataList;
		ListBaseFragment.index = 0;

		final int size = mDataList.size();
		for (int i = 0; i < size; i++) {
			Channel channel = mDataList.get(i);
			View tabIndicator = getLayoutInflater().inflate(
					R.layout.top_navigation_item, null);
			TextView title = (TextView) tabIndicator
					.findViewById(R.id.channel_navigate_item_title);
			View line_menu = tabIndicator.findViewById(R.id.line_menu);
			TextView bottomLine = (TextView) tabIndicator
					.findViewById(R.id.channel_item_bg);

			// The last tab hides its divider line, so dividers only sit between tabs.
			if (i == size - 1) {
				line_menu.setVisibility(View.GONE);
			}
			title.setText(channel.getName());
			bottomLine.setText(channel.getName());
			tabTitleViews.add(title);
			if (i == 0) {
				title.setTextColor(getResources().getColor(R.color.channel_nav_text_color_selected));
			}

			String name = channel.getName();
			String type = channel.getType();
			int id = channel.getId();
			// Each tab's ListBaseFragment receives its channel's id, type and name under these
			// keys.
			Bundle bundle = new Bundle();
			bundle.putInt("ChannelId", id);
			bundle.putString("ChannelType", type);
			bundle.putString("ChannelName", name);
			mTabsAdapter.addTab(
					mTabHost.newTabSpec(name),
					com.calbedor.fragment.ListBaseFragment.class, bundle,
					tabIndicator);
		}
		// Called once after all tabs are added, rather than per tab.
		mTabsAdapter.notifyUpdate();
	}

	/**
	 * 响应主页菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isResolved = true;
		CMyLog.i(TAG, " Menu item Id:" + item.getItemId());
		switch (item.getItemId()) {
		case R.id.exit:
			exit();
			break;
		default:
			isResolved = super.onOptionsItemSelected(item);
		}
		return isResolved;
	}
	
	//退出程序
	private void exit(){
		Tool.exit(this);
	}

	/**
	 * 创建主页菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app through the same path as the exit menu item instead of the default
		// back handling.
		exit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", mTabHost.getCurrentTab());
	}
	
	@Override
	protected void onPause() {
		mCurrentIndex = mTabHost.getCurrentTab();
		super.onPause();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// The side menu is hidden on every return to this screen.
		list_content.setVisibility(View.INVISIBLE);
		if(mCurrentIndex!=0){
			mTabHost.setCurrentTab(mCurrentIndex);
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tabs are cleared and the adapter notified before initLayout builds a new menu adapter
		// and TabsAdapter, and initTabs refills the tabs from the updated channel list.
		if (requestCode==CHANNEL_EDIT_REQUEST&&resultCode==Activity.RESULT_OK) {
			//对tab进行相应增、删、排序的操作
			mTabsAdapter.removeAllTabs();
			mTabsAdapter.notifyUpdate();
			//重新初始化侧滑菜单
			initLayout();
			initTabs();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
