/*
 * Turns a list of AppMenu entries into icon-and-title rows, reusing recycled views and inflating
 * new ones against the parent.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.AppMenu;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	// --------------------------------------------------------------
	private Context m_oContext; // 上下文对象
	private List m_oListData; // 菜单数据

	private int m_nChannelId; // 当前操作的栏目id

	private LayoutInflater m_oInflater;

	// --------------------------------------------------------------

	/**
	 * 构造方法
	 * 
	 * @param _context
	 *            上下文对象
	 * @param _data
	 *            数据源
	 * **/
	public MenuAdapter(Context _context, List _data) {
		m_oContext = _context;
		m_oListData = _data;

		m_oInflater = (LayoutInflater) m_oContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		// Starts at zero, so a null list reports no items rather than failing.
		int count = 0;
		if (count == 0 && m_oListData != null) {
			count = m_oListData.size();
		}
		return count;
	}

	/**
	 * Reads the list size directly, without the null check that getCount makes.
	 */
	public int getRealCount() {
		return m_oListData.size();
	}

	public Object getItem(int position) {
		// Every element must be an AppMenu, since getView casts it.
		return m_oListData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = m_oInflater.inflate(R.layout.app_menu_item, parent, false);
		}
		AppMenu menu = (AppMenu) m_oListData.get(position);
		// The entry is stored as the row's tag so code handling the row can read its AppMenu back
		// from the view.
		v.setTag(menu);

		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		iv.setImageResource(menu.iconId);

		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(menu.title);
		return v;
	}

}
