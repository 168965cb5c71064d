/*
 * Builds a title-only news row with no date: it reuses or inflates the row layout and sets the
 * title of the Document at the position, cut by CMyTextView.filterString to the title view's own
 * maximum length.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.view.CMyTextView;

import java.util.List;

/**
 * 普通列表，不带时间
 * 
 */
public class NormalList2 extends BaseListTypeHandler {
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId,
			Context context) {
		Document data = (Document) _dataList.get(position);

		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.normallist_withouttime_item_layout,
					parent, false);
		}

		CMyTextView docTitle = (CMyTextView) v.findViewById(R.id.doc_title); 
		// The limit is read from the CMyTextView itself, so changing that view's setting changes
		// the cut.
		int maxlength = docTitle.getMaxLength();
		
		// 根据文本控件的宽度算出需要填充的宽度
		docTitle.setText(CMyTextView.filterString(data.getTitle(), maxlength));
		
		return v;
	}
}
