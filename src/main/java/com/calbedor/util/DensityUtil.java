/*
 * Converts dp values to pixels using the screen's display density.
 */
package com.calbedor.util;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityUtil {

	/**
	 * dp 转为像素
	 */
	public static int dip2px(Context _context, float _dpValue) {
		float scale = _context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (_dpValue * scale + 0.5f);
	}
}
