/*
 * A Gallery that, after the normal item click, also passes the tapped position to an
 * ImageSwitcherAdapter.
 */
package com.calbedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.calbedor.cssn.adapter.ImageSwitcherAdapter;

/**
 * 图片轮播Gallery：单击一项时调用 ImageSwitcherAdapter 的 onClickListener(position)，
 * 由adapter决定打开文章、图集或显示/隐藏说明。
 */
public class GuideGallery extends Gallery {

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// super still runs first, so any OnItemClickListener and the click sound behave as in a
		// plain Gallery.
		boolean handled = super.performItemClick(view, position, id);
		SpinnerAdapter adapter = getAdapter();
		if (adapter instanceof ImageSwitcherAdapter) {
			((ImageSwitcherAdapter) adapter).onClickListener(position);
			// Reports the click as handled even when no OnItemClickListener took it, because the
			// adapter has acted on the tap.
			return true;
		}
		return handled;
	}
}
