/*
 * Builds styled text for TextViews, here a list of clickable appendix links.
 */
package com.calbedor.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.calbedor.persistent.Appendix;

import java.util.List;

/**
 * TextView 文本帮助类
 */
public class TextViewUtil {

	/**
	 * 把附件列表做成可点击的链接文本，每个附件一行，显示描述(没有描述时显示文件名)
	 * @param _appendixes Appendix 列表
	 */
	public static SpannableStringBuilder getSpannaleStringBuilder(List _appendixes) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < _appendixes.size(); i++) {
			Appendix appendix = (Appendix) _appendixes.get(i);
			String sUrl = appendix.getURL();
			String sText = appendix.getDesc();
			if (StringHelper.isEmpty(sText)) {
				sText = FileHelper.extractFileName(sUrl);
			}
			// The newline goes before every entry but the first, so there is no trailing blank
			// line; an empty list gives empty text.
			if (builder.length() > 0) {
				builder.append("\n");
			}
			int nStart = builder.length();
			builder.append(sText);
			// The span covers just this line's text and, being exclusive at both ends, does not
			// grow onto text appended later.
			builder.setSpan(new URLSpan(sUrl), nStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
