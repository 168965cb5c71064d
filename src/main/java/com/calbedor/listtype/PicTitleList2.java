/*
 * Builds a picture-and-text news row with no date: the title, the abstract cut to the description
 * view's own maximum length by CMyTextView.filterString, and a thumbnail. The thumbnail is reset
 * to the piclistview_default drawable on every call, then replaced by the "_120" form of the icon
 * URL through asyncImageLoader when that URL is not empty.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.view.CMyTextView;

import java.util.List;

/**
 * 图文列表 （不带时间）
 * 
 */
public class PicTitleList2 extends BaseListTypeHandler {
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId, Context context) {
		Document data = (Document) _dataList.get(position);

		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.textpiclist_withouttime_item_layout, parent, false);
		}
		
		// 新闻标题
		TextView tv = (TextView) v.findViewById(R.id.doc_title);
		tv.setText(data.getTitle());
		
		// 新闻摘要
		CMyTextView desctv = (CMyTextView) v.findViewById(R.id.desc_title);
		// The limit comes from the CMyTextView, so changing the view's setting changes how much of
		// the abstract shows.
		int maxlength = desctv.getMaxLength();
		desctv.setText(CMyTextView.filterString(data.getAbstract(), maxlength));

		// 新闻图片
		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		// Reset before loading so a reused row never shows the previous document's picture.
		imageView.setImageResource(R.drawable.piclistview_default);

		// 判断新闻图片URL地址是否为空
		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), "_120");
		if (!StringHelper.isEmpty(sImageUrl)) {
			// 异步加载图片
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, _channelId,
					imageView, new MyImageCallback());
			// A bitmap returned right away is set now; on null the MyImageCallback fills the view
			// later.
			if (image != null) {
				imageView.setImageBitmap(image);
			}
		}
		return v;
	}
}
