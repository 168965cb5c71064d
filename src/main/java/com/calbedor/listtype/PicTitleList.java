/*
 * Builds a picture-and-title news row with a date: the title, the raw creation time and a
 * thumbnail. The image view is set to a default drawable first, so a reused row does not keep the
 * previous picture until loading finishes. The icon URL is turned into its "_120" form by
 * Tool.getSpecialImageUrl and, when not empty, loaded through asyncImageLoader.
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

import java.util.List;

/**
 * 图文列表附带时间
 * 
 */
public class PicTitleList extends BaseListTypeHandler {
	
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId, Context context) {
		
		Document data = (Document) _dataList.get(position);

		View v = convertView;
		if (v == null) {
			// 加载textpiclist_item_layout.xml
			v = inflater.inflate(R.layout.textpiclist_item_layout, parent,
					false);
		}

		// 新闻标题
		TextView tv = (TextView) v.findViewById(R.id.doc_title);
		tv.setText(data.getTitle());

		// 新闻日期
		TextView datetv = (TextView) v.findViewById(R.id.doc_desc);
		// The creation time string is shown as stored, with no formatting, in the view with id
		// doc_desc.
		datetv.setText(data.getCrTime());
		
		// 新闻图片
		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		imageView.setImageResource(R.drawable.default_img_small);

		// 判断图片URL是否为空
		String sImageUrl = Tool.getSpecialImageUrl(data.getIcon(), "_120");
		if (!StringHelper.isEmpty(sImageUrl)) {
			// 异步加载图片
			Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, _channelId,
					imageView, new MyImageCallback());
			// A bitmap returned right away is set now; on null the loader's MyImageCallback fills
			// the view later.
			if (image != null) {
				imageView.setImageBitmap(image);
			}
		}

		return v;
	}
}
