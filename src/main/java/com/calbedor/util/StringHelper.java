/*
 * Null-tolerant string checks, suffixing and defaults.
 */
package com.calbedor.util;

/**
 * 字符串帮助类
 */
public class StringHelper {

	/**
	 * 是否为null或空串
	 */
	public static boolean isEmpty(String _str) {
		// A string of spaces counts as non-empty here.
		return _str == null || _str.length() == 0;
	}

	/**
	 * 保证字符串以指定的后缀结尾，没有时补上(null按空串处理)
	 */
	public static String setStrEndWith(String _str, String _suffix) {
		if (_str == null) {
			_str = "";
		}
		// "img" with "/" gives "img/", "img/" comes back as is, and null gives "/".
		if (!_str.endsWith(_suffix)) {
			_str += _suffix;
		}
		return _str;
	}

	/**
	 * 字符串为null时返回默认值
	 */
	public static String showNull(String _str, String _default) {
		return _str == null ? _default : _str;
	}
}
