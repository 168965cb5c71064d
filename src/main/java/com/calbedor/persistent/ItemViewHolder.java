/*
 * Plain holder for one grid cell's container view, image and title, filled and read directly by
 * the caller.
 */
package com.calbedor.persistent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 网格列表一行中的一格：格子、图片和标题
 */
public class ItemViewHolder {
	public View item;
	public ImageView imageView;
	public TextView textView;
}
