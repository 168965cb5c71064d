/*
 * Static screen width, height and density, shared process-wide; nothing here assigns them.
 */
package com.calbedor.util;

/**
 * <p>Title: ScreenArgumentsHepler</p>
 * <p>Description: ScreenArgumentsHepler</p>
 */
public class ScreenArgumentsHepler {
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static float mDensity;
}
