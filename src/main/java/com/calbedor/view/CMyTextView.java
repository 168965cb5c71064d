/*
 * A TextView that reads a maxLength attribute from layout XML, plus a static helper that shortens
 * text to such a limit with a trailing ellipsis.
 */
package com.calbedor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;

/**
 * 带最大字数属性（maxLength，每行最大长度）的TextView，调用方用 filterString 按它截断文字。
 */
public class CMyTextView extends TextView {
	private int mMaxLength;

	public CMyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CMyTextView);
		// An absent attribute yields 0, which filterString treats as no limit.
		mMaxLength = a.getInt(R.styleable.CMyTextView_maxLength, 0);
		a.recycle();
	}

	/**
	 * @return 布局中设置的最大字数，未设置为0（不限）
	 */
	public int getMaxLength() {
		return mMaxLength;
	}

	/**
	 * 截断超过 maxLength 的文字，末尾以"…"代替被截去的部分，结果不超过 maxLength 个字符。
	 * @param text 可为null（返回""）
	 * @param maxLength 小于等于0表示不限
	 */
	public static String filterString(String text, int maxLength) {
		if (text == null)
			return "";
		if (maxLength <= 0 || text.length() <= maxLength)
			return text;
		// One character slot is kept for the ellipsis, so "abcdef" with maxLength 4 becomes
		// "abc…", exactly four characters.
		return text.substring(0, maxLength - 1) + "\u2026";
	}
}
