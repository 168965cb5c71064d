/*
 * Base for fragment activities that registers itself with ActivityManager and can flip the saved
 * day/night flag and rebuild itself under the new theme.
 */
package com.calbedor.cssn.czb;

import android.os.Bundle;

/**
 * FragmentActivity 页面基类：支持白天/夜间主题切换，并登记到 ActivityManager 以便退出程序时关闭
 */
public class BaseFragmentActivity extends ThemeFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(this);
	}

	/**
	 * 切换白天/夜间主题：保存到 ThemeActivity 读取的设置，并重建本页面，让已显示的列表和菜单按新主题的颜色重新生成；其他页面打开时读取该设置
	 */
	public void changeDayNight() {
		boolean isNightTheme = !isNightTheme();
		// commit writes the preference synchronously, so the value is already stored when recreate
		// reruns onCreate and the theme is read again.
		getSharedPreferences("theme", MODE_PRIVATE).edit().putBoolean("is_night_theme", isNightTheme).commit();
		recreate();
	}
}
