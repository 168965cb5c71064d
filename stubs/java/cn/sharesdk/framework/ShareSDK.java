package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the ShareSDK framework entry point, which no registry serves: only the member the
 * app calls. There is nothing to set up, because OnekeyShare hands the text to the platform's own
 * share chooser.
 */
public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
