/*
 * Shows documents as a grid of titled thumbnails. It keeps the base handler's document paging for
 * its data and switches to a grid through showList and 100 dp columns in preparedView. getView
 * binds each Document's title and icon, showing a default image until the async loader supplies a
 * bitmap.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.MyImageCallback;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;

import java.util.List;

public class DocGridView extends BaseListTypeHandler {

	@Override
	public boolean showList() {
		return false;
	}
	@Override
	public void preparedView(Context _context, AbsListView _gridview) {
		((GridView)_gridview).setColumnWidth(DensityUtil.dip2px(_context, 100));
	}

	@Override
	public boolean isBindItemClick() {
		return true;
	}
	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList, int _channelId,Context context) {
		View v = convertView;
		if(v== null)
		{
			v = inflater.inflate(R.layout.doc_gridview_item_layout, parent, false);
		}
		Document doc = (Document)_dataList.get(position);
		TextView tv = (TextView) v.findViewById(R.id.doc_grid_item_name);
		ImageView img = (ImageView)v.findViewById(R.id.doc_grid_item_ic);
		tv.setText(doc.getTitle());
		try {
			// The default image is set first, so a reused cell does not keep the previous
			// document's picture while the new one loads.
			img.setImageResource(R.drawable.channel_thumb_default);//默认图片
		    String sImageUrl = doc.getIcon();
			if (!StringHelper.isEmpty(sImageUrl)) {
				// A non-null result is shown at once; a null result leaves the default image for
				// the callback to replace.
				Bitmap image = asyncImageLoader.loadBitmap(sImageUrl,_channelId,img, new MyImageCallback());
				if (image != null) {
					img.setImageBitmap(image);
				}
			}
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while binding makes the method return null rather than a partly bound
			// cell.
			v = null;//若出错返回null
		}
		return v;
	}

}
