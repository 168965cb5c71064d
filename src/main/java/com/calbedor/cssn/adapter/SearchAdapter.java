/*
 * Shows search results as rows of a Document's title and creation time. The title is parsed as
 * HTML, so markup in it is rendered as styled text rather than shown literally.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;

import java.util.List;

/**
 * SearchAdapter：用于搜索结果的展示列表
 */
public class SearchAdapter extends BaseAdapter {

  private LayoutInflater m_oInflater;
  private List m_oListData;

  public SearchAdapter( Context _context, List _data ) 
  {
    m_oInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_oListData = _data;
  }
  
  public int getCount() {
    return m_oListData.size();
  }

  public Object getItem(int position) {
    return m_oListData.get(position);
  }

  public long getItemId(int position) {
    return position;
  }
  
  public View getView( int position, View convertView, ViewGroup parent ) {
    // Every element must be a Document, or this cast throws.
    Document data = (Document) m_oListData.get(position);
    View v = convertView;
    if (v == null) {
      v = m_oInflater.inflate(R.layout.search_list_item, null);
    }    
        
    TextView docTitle = (TextView) v.findViewById(R.id.search_item_title);
    TextView docTime = (TextView) v.findViewById(R.id.search_item_time);

    docTitle.setText(Html.fromHtml(data.getTitle()));
    // The time string is shown as stored, with no reformatting.
    docTime.setText(data.getCrTime());
    return v;
  }

  /**
   * Appends without notifying, so notifyDataSetChanged must follow for the row to appear.
   */
  public void addItem(Object _data) {
      m_oListData.add(_data);
  }
}
