/*
 * Registers every subclass with ActivityManager once ThemeActivity's onCreate has run, so
 * finishAll can close it later.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;

/**
 * 页面基类：支持夜间主题，并登记到 ActivityManager 以便退出程序时关闭
 */
public class BaseActivity extends ThemeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(this);
	}
}
