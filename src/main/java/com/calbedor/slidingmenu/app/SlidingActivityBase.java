package com.calbedor.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.calbedor.slidingmenu.lib.SlidingMenu;

/**
 * Contract for an activity that hosts a SlidingMenu: setting the behind (menu) view, reaching the
 * menu, and switching between content, menu and secondary menu.
 */
public interface SlidingActivityBase {

	/**
	 * 设置菜单布局页面
	 * @param layoutResID
	 */
	public void setBehindContentView(int layoutResID);

	
	/**
	 * 设置菜单布局页面
	 * @param view
	 */
	public void setBehindContentView(View view);

	/**
	 * 设置菜单布局页面
	 * @param view
	 * @param layoutParams
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * 获取滑动菜单类
	 * @return
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 切换菜单
	 */
	public void toggle();

	/**
	 * 显示内容
	 */
	public void showContent();

	/**
	 * 显示菜单
	 */
	public void showMenu();
	
	/**
	 * 显示次级菜单
	 */
	public void showSecondaryMenu();

	/**
	 * 设置滑动Action Bar 
	 * @param enabled
	 */
	public void setSlidingActionBarEnabled(boolean enabled);

}
