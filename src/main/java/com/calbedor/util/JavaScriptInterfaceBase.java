package com.calbedor.util;

import android.webkit.JavascriptInterface;

/**
 * 文档网页调用的 imagestool 对象的基类：网页中点击图片时调用 imagestool.showimages(图片文件名)
 */
public abstract class JavaScriptInterfaceBase {

	/**
	 * 显示网页中点击的图片
	 * @param _imageFileName 图片文件名
	 */
	@JavascriptInterface
	public abstract void showimages(String _imageFileName);
}
