/*
 * Supplies default behaviour for list type handlers: rows are documents fetched page by page from
 * the document service, shown in a list with a divider, with a page size and a "more" footer.
 * Subclasses override only what differs, such as the row view, the data source or the grid layout.
 * setContext must run before getDataList or getView, because it sets the context and the image
 * loader that both rely on.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListTypeHandler implements IListTypeHandler {
	protected Context m_oContext = null;
	protected AsyncImageLoader asyncImageLoader;
	/**
	 * Also builds a new image loader bound to this context, replacing any loader set by an earlier
	 * call.
	 */
	public void setContext(Context _context )
	{
		m_oContext = _context;
		asyncImageLoader = new AsyncImageLoader(m_oContext);
	}
	
	/**
	 * Returns null here, so every subclass must override it to render its rows.
	 */
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position, List _dataList,int _channelId ,Context context) {
		return null;
	}

	public boolean showList() {
		return true;
	}
	
	public int getListDataType()
	{
		return AppConstants.OBJ_TYPE_DOCUMENT;
	}
	
	public Object[] getTopHeadView(List _dataList,Activity _appActivity,int _channelId,Fragment fragment)
	{
		return null;
	}
	
	/**
	 * If the service throws, the exception is printed and the empty list created here is returned.
	 */
	public List getDataList(int _channelId,int _pageIndex ,int _dataRequestMode)
	{
		List<Document> data = new ArrayList<>();
		DocumentService documentService = new DocumentService(m_oContext);
		try {
			data = documentService.queryDocuments(_channelId,_pageIndex,_dataRequestMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Casts to ListView, so it may only be given a list view; the grid handlers override it.
	 */
	public void preparedView(Context _context,AbsListView _currListview) {
		ListView listView = (ListView)_currListview;
		listView.setDivider(_context.getResources().getDrawable(R.drawable.doclist_cutline));
	}
	
	public int getFirstPageSize()
	{
		return AppConstants.DOC_PAGE_SIZE;
	}

	public boolean isAddMoreViewInFoot() {
		return true;
	}

	public boolean isBindItemClick() {
		return true;
	}

	/**
	 * The default item lookup and count are null and 0, so a caller relying on them needs a
	 * subclass that overrides both.
	 */
	public Object getItem(List _dataList, int _position) {
		return  null;
	}

	@Override
	public int getCount(List _dataList) {
		return  0;
	}
	
}
