package com.calbedor.draggablegridview;

import android.database.DataSetObserver;
import android.view.View;

/**
 * The adapter associated with the DragDropGridView.
 */
public interface DragDropGridAdapter {
	/**
	 * The flag for automatic calculation of dimension.
	 */
	public static final int AUTOMATIC = -1;

	/**
	 * 
	 * @return Total number of cells in this grid view.
	 */
	public int getCount();
	/**
	 * 
	 * @return Number of regular cells.
	 */
	public int regularCount();
	/**
	 * 
	 * @return Number of columns.
	 */
	public int columnCount();
	/**
	 * 
	 * @return Number of rows.
	 */
	public int rowCount();
	/**
	 * 
	 * @return The size of padding between cells.
	 */
	public int itemPadding();
	/**
	 * Request the view for a given position.
	 * @param position the position of an item.
	 * @return The view for item in given position.
	 */
	public View view(int position);

	/**
	 * Reorder the items between two positions.
	 */
	public void reorderItems(int first, int second);
	/**
	 * Delete the item in a position.
	 */
	public void deleteItem(int position);

	/**
	 * Register a DataSetObserver so that the owner of this adapter
	 * could get updated when the data set is changed.
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	/**
	 * Unregister the DataSetObserver.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
