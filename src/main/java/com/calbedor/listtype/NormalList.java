/*
 * Builds one news row for a list adapter: getView reuses or inflates the row layout, then fills
 * the title, date, author, abstract, a link area and an optional image from the Document at the
 * given position. The title turns gray when the document id appears among the read-history rows
 * that ArticleService returns. The Document's Ky value decides which of two link views is shown,
 * if any, and which URL it opens. The text and visibility of each of these views are set on every
 * call.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.cssn.czb.LianJieRVActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.db.ArticleService;
import com.calbedor.persistent.Document;
import com.calbedor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 新闻列表适配器（带日期）
 * 
 */
public class NormalList extends BaseListTypeHandler {

	/**
	 * One loader per handler instance, built with the imageloading drawable; it serves every row
	 * this handler builds.
	 */
	ImageLoaderService imageLoaderService = new ImageLoaderService(R.drawable.imageloading);
	
	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent,
			int position, final List _dataList, int _channelId, final Context context) {
		
		// The position indexes the list directly, so it must be below _dataList's size, and every
		// item must be a Document.
		final Document data = (Document) _dataList.get(position);

		View v = convertView;
		// A row is inflated only when none is offered for reuse; a reused row still holds its old
		// item's content, so every field below is overwritten.
		if (v == null) {
			v = inflater.inflate(R.layout.normallist_item_layout, parent, false);
		}

		// 新闻标题
		TextView docTitle = (TextView) v.findViewById(R.id.doc_title);
		docTitle.setText(data.getTitle());
		
		// A recycled row may still be gray, so the title first takes the theme's color again.
		TypedArray titleColor = context.obtainStyledAttributes(new int[] { R.attr.doc_list_item_title_textColor });
		docTitle.setTextColor(titleColor.getColorStateList(0));
		titleColor.recycle();
		// 将已浏览的新闻标题设置成灰色
		// ArticleService：新闻id集合（SQLite数据库）
		ArrayList<HashMap<String, Object>> histroyList = ArticleService.getAll(context);
		// 循环
		for (int i = 0; i < histroyList.size(); i++) {
			// The history is read in full for every row drawn. The id becomes a string through
			// concatenation so it can be compared with the stored docId string, and any matching
			// row makes the title gray.
			String docId = (String) histroyList.get(i).get("docId");
			if ((data.getId() + "").equals(docId)) {
				docTitle.setTextColor(Color.GRAY);
			}
		}

		// 新闻日期
		TextView timeTV = (TextView) v.findViewById(R.id.doc_time);
		// A recycled row's date is cleared; a date is only written when a creation time exists.
		timeTV.setText("");
		if (data.getCrTime() != null) {
			// The creation time string is first parsed into milliseconds, then formatted as
			// Chinese-style date text.
			Long timeMillis = DataFormatService.formatDate(data.getCrTime());
			String dateString = DataFormatService.toChineseFormat(timeMillis);
			timeTV.setText(dateString);
		}

		/*
		 * 新闻作者
		 */
		TextView author = (TextView) v.findViewById(R.id.doc_author);
		// The creator comes after a fixed prefix; Java string concatenation turns a null creator
		// into the text "null".
		author.setText("\ufffd\ufffd\ufffd\u07e3\ufffd" + data.getCrUser());

		// 新闻简介
		TextView desc = (TextView) v.findViewById(R.id.doc_desc);
		desc.setText(data.getAbstract());

		/*
		 * 点击链接，跳转到链接页面
		 */
		// 获取控件
		final TextView tv_link_st = (TextView) v.findViewById(R.id.tv_link_st);
		LinearLayout lin = (LinearLayout) v.findViewById(R.id.lin);

		// Only the exact empty string hides both link views.
		if ("".equals(data.getKy())) {
			// 不显示链接
			lin.setVisibility(View.GONE);
			tv_link_st.setVisibility(View.GONE);
		} else {
			// Ky equal to "rv.gif" shows the layout link, which opens Vt; any other non-empty Ky
			// becomes the link text and opens St. Both start LianJieRVActivity with the URL in the
			// "url" extra.
			if ("rv.gif".equals(data.getKy())) {
				lin.setVisibility(View.VISIBLE);
				tv_link_st.setVisibility(View.GONE);
				lin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener holds the final data and context, so it opens the document
						// this row was last bound to; each bind replaces the listener.
						Intent intent = new Intent(context, LianJieRVActivity.class);
						intent.putExtra("url", data.getVt());
						context.startActivity(intent);
					}
				});
			} else {
				lin.setVisibility(View.GONE);
				tv_link_st.setVisibility(View.VISIBLE);
				tv_link_st.setText(data.getKy());
				tv_link_st.setOnClickListener(new View.OnClickListener() {
					// 点击事件
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, LianJieRVActivity.class);
						intent.putExtra("url", data.getSt());
						context.startActivity(intent);
					}
				});
			}

		}

		// 新闻图片
		// 新闻图片，ImageView
		ImageView imageView = (ImageView) v.findViewById(R.id.doc_img);
		// 默认隐藏
		imageView.setVisibility(View.GONE);
		// 获取新闻图片URL地址
		String icon = data.getIcon();
		// The image shows only for a non-null, non-empty icon, and the URL is set as the view's
		// tag before the loader is asked to show it.
		if (icon != null) {
			String sImageUrl = icon;
			if (!StringHelper.isEmpty(sImageUrl)) {
				// 将新闻图片URL地址设置给ImageView.setTag
				imageView.setTag(sImageUrl);
				if(imageView != null){
					imageView.setVisibility(View.VISIBLE);
					imageLoaderService.show(sImageUrl, imageView);
				}
			}
		}
		return v;
	}
}
