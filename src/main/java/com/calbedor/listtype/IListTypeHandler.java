/*
 * Contract a list screen uses to ask a handler whether to show a list or a grid, how to build each
 * item view, an optional header, the data type and the item count.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

//类型列表显示的处理类,需要扩展显示的要实现自己的处理类来实现，如有重用性的，在上一级扩展，
public interface IListTypeHandler {
	public boolean showList() ;
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int position ,List _dataList,int _channelId,Context context);
	public Object[] getTopHeadView(List _dataList,Activity _appActivity,int _channelId,Fragment fragment);
	public int getListDataType();
	public int getCount(List _dataList);
}
