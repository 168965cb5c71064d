/*
 * One grid row of two cells; both holders are created up front, so callers fill their view fields
 * directly.
 */
package com.calbedor.persistent;

/**
 * 网格列表的一行，每行两格
 */
public class ViewHolder {
	public ItemViewHolder itemHolder1 = new ItemViewHolder();
	public ItemViewHolder itemHolder2 = new ItemViewHolder();
}
