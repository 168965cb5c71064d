/*
 * Renders ranked document rows, each with a trimmed title, a creation time and a rank badge.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.view.CMyTextView;

import java.util.List;

/**
 * 表述热闻列表类型
 * 
 */

public class HotList extends BaseListTypeHandler {

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList,int _channelId ,Context context) {
		Document data = (Document) _dataList.get(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.hotlist_item_layout, parent, false);
		}
		CMyTextView docTitle = (CMyTextView) v.findViewById(R.id.doc_title);// 文档标题
		TextView releaseTime = (TextView) v.findViewById(R.id.doc_release_time);
		TextView docNumView = (TextView) v.findViewById(R.id.item_num);
		int maxlength = docTitle.getMaxLength();
		// The title and the text view's own maximum length are both passed to filterString, so the
		// shown title fits that limit.
		docTitle.setText(CMyTextView.filterString(data.getTitle(),maxlength));
		releaseTime.setText(data.getCrTime());
		// The rank is 1-based: position 0 shows "1".
		docNumView.setText(String.valueOf(position+1));
		// Positions 0 to 2 (ranks 1 to 3) get the top-three badge. Every other row sets the plain
		// badge explicitly, so a recycled row does not keep a top-three background.
		if(position<3)
			docNumView.setBackgroundResource(R.drawable.hot_list_ic_topthree);
		else
			docNumView.setBackgroundResource(R.drawable.hot_list_ic);
		return v;
	}
}
