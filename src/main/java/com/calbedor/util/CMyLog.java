/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into "null", so callers
 * may pass e.getMessage(), which can be null.
 */
package com.calbedor.util;

import android.util.Log;

/**
 * 日志输出，消息为null时输出"null"
 */
public class CMyLog {

	public static void i(String _tag, String _msg) {
		Log.i(_tag, String.valueOf(_msg));
	}

	public static void e(String _tag, String _msg) {
		Log.e(_tag, String.valueOf(_msg));
	}

	public static void d(String _tag, String _msg) {
		Log.d(_tag, String.valueOf(_msg));
	}

	public static void w(String _tag, String _msg) {
		Log.w(_tag, String.valueOf(_msg));
	}
}
