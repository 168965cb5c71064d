/*
 * Fills each row of the comment list with a Comment's user, time and content. A recycled row view
 * is reused when one is given, and a new one is inflated otherwise; items can be appended with
 * addItem.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Comment;

import java.util.List;

/**
 * CommentsAdapter：用于文章详情界面，评论的展示
 */
public class CommentsAdapter extends BaseAdapter {

	private LayoutInflater m_oInflater;
	private List m_oListData;

	public CommentsAdapter(Context _context, List _data) {
		m_oInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_oListData = _data;
	}

	@Override
	public int getCount() {
		return m_oListData.size();
	}

	@Override
	public Object getItem(int position) {
		return m_oListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false keeps the layout's parameters
			// without adding the view, which the ListView does itself.
			convertView = m_oInflater.inflate(R.layout.commentlist_item_layout, parent,
					false);
		}
		// Every list element must be a Comment, or this cast throws.
		Comment comment = (Comment) m_oListData.get(position);

		TextView tmpView = (TextView) convertView.findViewById(R.id.comment_user);
		tmpView.setText(comment.getUser()); // 用户名

		tmpView = (TextView) convertView.findViewById(R.id.comment_time);
		tmpView.setText(comment.getTime()); // 评论时间

		tmpView = (TextView) convertView.findViewById(R.id.comment_content);
		tmpView.setText(comment.getContent()); // 评论内容

		return convertView;
	}

	/**
	 * Appends to the caller's list without notifying, so call notifyDataSetChanged afterwards for
	 * the row to show.
	 */
	public void addItem(Object _data) {
		m_oListData.add(_data);
	}
}
