/*
 * Pages through a fixed list of prebuilt views, where each page's key object is the view itself,
 * added to the container when shown and removed when destroyed.
 */
package com.calbedor.cssn.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	private List<View> list;
	
	public ImagePagerAdapter(List<View> _list) {
		list = _list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View _view, Object _object) {
		// Identity comparison works because instantiateItem returns the same view it added.
		return _view == _object;
	}

	@Override
	public Object instantiateItem(ViewGroup _container, int _position) {
		_container.addView(list.get(_position));
		return list.get(_position);
	}
	@Override
	public void destroyItem(ViewGroup _container, int _position, Object _object) {
		
		_container.removeView(list.get(_position));
	}

}
