/*
 * Lists pushed documents as title-only rows, using a holder kept as the row's tag so recycled rows
 * skip findViewById.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;

import java.util.List;

public class PushListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Document> mList;
	public PushListAdapter(Context context, List<Document> list){
		mContext = context;
		mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		PushListItemView viewHolder;
		if(convertView == null){
			viewHolder = new PushListItemView();
			// Inflated without a parent, so the list supplies default layout parameters for the
			// row.
			convertView = inflater.inflate(R.layout.push_list_item_view, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.push_list_title);
			
			convertView.setTag(viewHolder);
		}else{
			// A recycled view always carries the holder that was set when it was first inflated
			// here.
			viewHolder = (PushListItemView) convertView.getTag();
		}		
		// Only the title is bound, and position must be a valid list index.
		viewHolder.title.setText(mList.get(position).getTitle());
		return convertView;
	}

	class PushListItemView{		
		private TextView title;		
	}
}
