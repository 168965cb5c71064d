/*
 * Shows the saved-favourites list, one row per Document, with its title and a creation time
 * converted by DataFormatService into a Chinese-style date string. Rows are recycled when Android
 * passes a convertView.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.czb.R;
import com.calbedor.listtype.DataFormatService;
import com.calbedor.persistent.Document;
import com.calbedor.util.DatabaseHelper;

import java.util.List;

/**
 * 扩展BaseAdapter类，用于“收藏夹”界面，显示收藏的文章列表
 */
public class FavouriteListAdapter extends BaseAdapter{
	private Context context;
	private List<Document> collections;
	private AsyncImageLoader asyncImageLoader;
	
	private DatabaseHelper dbHelper;
	
	
	public FavouriteListAdapter(Context _context, List<Document> _documents) {
		this.context = _context;
		collections = _documents;
		dbHelper = new DatabaseHelper(_context);
		asyncImageLoader = new AsyncImageLoader(context);
	}
	
	@Override
	public int getCount() {
		return collections.size();
	}

	@Override
	public Object getItem(int _position) {
		return collections.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		final Document document = collections.get(_position);
		
		// Inflated without a parent, so the root layout's own parameters are not applied and the
		// ListView supplies default ones.
		if (_convertView == null) {
			_convertView = LayoutInflater.from(context).inflate(R.layout.favourite_list_item, null);
		}
		
		// The title and time views are looked up on every call, since no holder is kept.
		TextView titleView = (TextView)_convertView.findViewById(R.id.collection_title_tv);
		titleView.setText(document.getTitle());
		
		TextView timeView = (TextView) _convertView.findViewById(R.id.time);
		// A null creation time leaves the date empty. Otherwise the time is parsed into a Long
		// timestamp and then formatted for display.
		timeView.setText("");
		if(document.getCrTime()!=null){
			Long timeMillis = DataFormatService.formatDate(document.getCrTime());
			String dateString = DataFormatService.toChineseFormat(timeMillis);
			timeView.setText(dateString);
		}
		
		return _convertView;
	}

}
