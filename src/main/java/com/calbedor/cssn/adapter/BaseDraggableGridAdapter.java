/*
 * Default, mostly empty implementation of the drag-and-drop grid adapter contract, meant to be
 * extended: most methods return zero or null or do nothing. rowCount derives rows from getCount
 * and columnCount, and the observer methods hold a single DataSetObserver.
 */
package com.calbedor.cssn.adapter;

import android.database.DataSetObserver;
import android.view.View;

import com.calbedor.draggablegridview.DragDropGridAdapter;

/**
 * 可拖动gridview的Adapter
 */
public class BaseDraggableGridAdapter implements DragDropGridAdapter {
	/**
	 * Only one observer is held, and subclasses call it to tell the grid that the data changed.
	 */
	protected DataSetObserver mDataSetObserver;

	@Override
	public int columnCount() {
		return 0;
	}

	@Override
	public int rowCount() {
		// Rounds up so that a partial last row counts, e.g. 9 items in 4 columns gives ceil(2.25)
		// = 3.
		int rowNum = (int) Math.ceil(getCount() * 1.0 / columnCount());
		if (rowNum == 0)
			rowNum = 1;
		return rowNum;
	}

	/**
	 * 获取内容总数
	 * 
	 * @return
	 */
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int regularCount() {
		return 0;
	}

	@Override
	public View view(int index) {
		return null;
	}

	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		// nothing to do
	}

	@Override
	public void deleteItem(int itemIndex) {
		// nothing to do
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObserver = null;
	}

	/**
	 * @return 行间距
	 */
	@Override
	public int itemPadding() {
		return 0;
	}

}
