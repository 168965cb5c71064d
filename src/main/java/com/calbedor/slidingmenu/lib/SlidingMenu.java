/*
 * A RelativeLayout subclass that only passes the context to its parent; it adds no behaviour of
 * its own here.
 */
package com.calbedor.slidingmenu.lib;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 滑动菜单的容器，SlidingActivityBase.getSlidingMenu() 返回它。
 */
public class SlidingMenu extends RelativeLayout {

	public SlidingMenu(Context context) {
		super(context);
	}
}
