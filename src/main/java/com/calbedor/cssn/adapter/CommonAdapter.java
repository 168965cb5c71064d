/*
 * Generic list adapter that hands counting, item lookup and row building to a style handler chosen
 * by ListTypeHelper from the list type name. The raw list, channel id and context are passed to
 * the handler on each call, so one adapter class can render different row layouts. When no handler
 * could be loaded, counts and items come straight from the list and getView returns null.
 */
package com.calbedor.cssn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.util.CMyLog;

import java.util.List;

/**
 * 通用数据适配器类
 * */
public class CommonAdapter extends BaseAdapter {

  // --------------------------------------------------------------
  private Context m_oContext; // 上下文对象
  private List m_oListData; // 栏目类型数据
  private String m_slistType; // 当前列表使用的样式类型
  private int m_nChannelId; // 当前操作的栏目id
  
  private LayoutInflater m_oInflater;
  
  private BaseListTypeHandler m_olistTypeHandler;
  // --------------------------------------------------------------
  
  /**
   * 构造方法
   * @param _context 上下文对象
   * @param _data 数据源
   * @param _listType 当前列表使用的样式类型
   * @param _chnlId 当前操作的栏目id
   * **/
  public CommonAdapter( Context _context, List _data, String _listType, int _chnlId ) 
  {
    m_oContext = _context;
    m_oListData = _data;
    m_slistType = _listType;
    m_nChannelId = _chnlId;
    
    m_oInflater = (LayoutInflater) m_oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // 加载样式管理
    try {
      // A failure to find the handler is logged and leaves the handler null, rather than failing
      // construction.
      m_olistTypeHandler = ListTypeHelper.getListItemHandler( m_oContext, m_slistType );
    } catch (Exception e) {
      e.printStackTrace();
      CMyLog.e("loadListType", e.getMessage());
    }
  }
  
  public int getCount() {
    int count = 0;
    if(m_olistTypeHandler!=null) {
      count = m_olistTypeHandler.getCount( m_oListData );
    }
    
    // Falls back to the list size when there is no handler or it reports zero, e.g. a handler
    // returning 0 for 5 items gives 5.
    if( count == 0 && m_oListData != null) {
      count = m_oListData.size();
    }
    return count;
  }
  
  /**
   * Always the plain list size, bypassing the handler's count.
   */
  public int getRealCount() {
	    return m_oListData.size();
	  }

  public Object getItem(int position) {
    Object item = null;
    if(m_olistTypeHandler!=null) {
      item = m_olistTypeHandler.getItem( m_oListData, position );
    }
    
    // A null from the handler falls back to the list element at the same index.
    if( item == null ) return m_oListData.get(position);
    else return item;
  }

  public long getItemId(int position) {
    return position;
  }
  
  public View getView( int position, View convertView, ViewGroup parent ) {
    return (m_olistTypeHandler!=null)?
        m_olistTypeHandler.getView( m_oInflater, convertView, parent,
                 position, m_oListData, m_nChannelId, m_oContext ):null; // 由样式处理类生成列表项视图
  }
  public void addItem(Object _data) {
      m_oListData.add(_data);
  }
}
