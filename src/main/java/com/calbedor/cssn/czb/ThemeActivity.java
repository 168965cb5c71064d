/*
 * Applies the night or the normal theme when a subclass is created, reading is_night_theme from
 * the private theme preferences with normal as the default. Subclasses should set their content
 * only after super.onCreate, so that their views get this theme.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.os.Bundle;

/**
 * 继承该类的Activity支持夜间主题的切换
 */
public class ThemeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme();
	}

	/**
	 * 设置主题
	 */
	private void setTheme(){
		boolean isNightTheme = this.getSharedPreferences("theme", MODE_PRIVATE).getBoolean("is_night_theme", false);
		if(isNightTheme){
			setTheme(R.style.NightTheme);
		}else{
			setTheme(R.style.NormalTheme);
		}
	}
	
	/**
	 * 当前是否已经设置了夜间主题
	 */
	public boolean isNightTheme(){
		return this.getSharedPreferences("theme", MODE_PRIVATE).getBoolean("is_night_theme", false);
	}
}
