/*
 * A plain ListView subclass that CMyRefreshListView creates in code, which is why it only has a
 * Context constructor.
 */
package com.calbedor.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * CMyRefreshListView 中的列表，由它创建并经 getListView() 交给调用方添加头尾和adapter。
 */
public class CMyListView extends ListView {

	public CMyListView(Context context) {
		super(context);
	}
}
