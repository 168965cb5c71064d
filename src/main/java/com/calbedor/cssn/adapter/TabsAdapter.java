/*
 * Keeps a TabHost used only as a row of headers, a ViewPager that shows one fragment per tab, and
 * the horizontal scroll view around the headers in step. addTab stores the fragment class and
 * arguments at the same index as the new TabSpec, so tab index and pager position always match,
 * and notifyUpdate must follow to refresh the pager's count. Tapping a header runs onTabChanged,
 * which moves the pager, recolors the titles and scrolls the header row. Swiping the pager runs
 * onPageSelected, which sets the current tab and so leads back into onTabChanged. removeAllTabs
 * also removes every fragment the pager has created, so tabs added afterwards get fresh fragments
 * built from their own arguments.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页栏目页签适配器：让 TabHost（栏目条）、ViewPager（栏目列表页）和栏目条的横向滚动保持一致，
 * 每个页签一个以其 Bundle 为参数创建的 Fragment。
 */
public class TabsAdapter extends FragmentPagerAdapter implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final FragmentManager mFragmentManager;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final HorizontalScrollView mScrollView;
	/* 每个页签的 Fragment 类和参数 */
	private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
	/* ViewPager 用过的 Fragment，removeAllTabs 时移除 */
	private final List<Fragment> mFragments = new ArrayList<Fragment>();

	private static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _clss, Bundle _args) {
			clss = _clss;
			args = _args;
		}
	}

	/**
	 * TabHost 只用作栏目条，页签内容是一个空视图，真正的内容在 ViewPager 中
	 */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		DummyTabFactory(Context _context) {
			mContext = _context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity _activity, TabHost _tabHost,
			ViewPager _pager, HorizontalScrollView _scrollView) {
		// The parent adapter and removeAllTabs use the same support FragmentManager, so the
		// removal transaction reaches exactly the fragments the pager added.
		super(_activity.getSupportFragmentManager());
		mContext = _activity;
		mFragmentManager = _activity.getSupportFragmentManager();
		mTabHost = _tabHost;
		mViewPager = _pager;
		mScrollView = _scrollView;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		// Both listeners point back at this object, so each widget drives the other; the equality
		// check in onTabChanged keeps this from looping.
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * 添加页签；添加完所有页签后调用 notifyUpdate
	 */
	public void addTab(TabHost.TabSpec _tabSpec, Class<?> _clss, Bundle _args,
			View _indicator) {
		_tabSpec.setIndicator(_indicator);
		_tabSpec.setContent(new DummyTabFactory(mContext));
		// The new tab's position is mTabs.size() before the add, matching the index TabHost gives
		// the TabSpec; the pager only sees the new count after notifyUpdate.
		mTabs.add(new TabInfo(_clss, _args));
		mTabHost.addTab(_tabSpec);
	}

	/**
	 * 页签增删后刷新 ViewPager
	 */
	public void notifyUpdate() {
		notifyDataSetChanged();
	}

	/**
	 * 移除全部页签及其 Fragment
	 */
	public void removeAllTabs() {
		mTabHost.clearAllTabs();
		mTabs.clear();
		if (!mFragments.isEmpty()) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			for (Fragment fragment : mFragments) {
				ft.remove(fragment);
			}
			// commitAllowingStateLoss lets the removal go through even after the activity saved
			// its state. executePendingTransactions applies it at once, so the old fragments are
			// gone before new tabs are added and the pager asks for items again.
			ft.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
			mFragments.clear();
		}
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// This is called only when the FragmentManager holds no fragment for this position, and it
		// builds a new instance from the class name with the stored Bundle as its arguments.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// 新建或由 FragmentManager 找回的 Fragment 都记下
		Object fragment = super.instantiateItem(container, position);
		// The parent returns an already attached fragment when a page comes back, so the check
		// keeps each fragment in the list once.
		if (!mFragments.contains(fragment)) {
			mFragments.add((Fragment) fragment);
		}
		return fragment;
	}

	/**
	 * 已移除页签的 Fragment 不再属于 ViewPager
	 */
	@Override
	public int getItemPosition(Object object) {
		// After removeAllTabs empties mFragments, every old fragment reports POSITION_NONE, and
		// notifyDataSetChanged then drops it from the pager.
		return mFragments.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		// getCurrentTab is -1 when the TabHost has no tabs, for example right after clearAllTabs.
		if (position < 0) {
			return;
		}
		if (mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position);
		}
		TabWidget widget = mTabHost.getTabWidget();
		// 选中页签标题变色，其余恢复
		for (int i = 0; i < widget.getTabCount(); i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(
					R.id.channel_navigate_item_title);
			title.setTextColor(mContext.getResources().getColor(
					i == position ? R.color.channel_nav_text_color_selected
							: R.color.channel_nav_text_color));
		}
		// 滚动栏目条，使选中页签居中可见
		View tab = widget.getChildTabViewAt(position);
		// Scrolls so the tab's centre lands at the centre of the scroll view. Example: tab left
		// 600, tab width 100, view width 400 gives 600 - 150 = 450, so the visible range 450..850
		// has the tab at 600..700, centred on 650. For the first tabs the result is negative and
		// the scroll view clamps it to 0.
		mScrollView.smoothScrollTo(tab.getLeft() - (mScrollView.getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// 切换页签时不让 TabWidget 抢焦点
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Focus is blocked only while setCurrentTab runs and is then restored, so the tab widget
		// stays focusable at other times. The onTabChanged call that follows skips setCurrentItem
		// because the pager is already on this position.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
