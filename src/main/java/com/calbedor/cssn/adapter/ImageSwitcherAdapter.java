/*
 * Drives the scrolling banner, where each Document's icon fills the screen width at a 9:16
 * height-to-width ratio and its title goes into a top_text view in the host's layout. Icons are
 * pre-cached on construction and loaded asynchronously in getView. The URL is stored as the view's
 * tag so a late callback only paints a view still showing it. Each getView also moves the host's
 * page indicator, and clicks are routed to the host to open the document.
 */
package com.calbedor.cssn.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.asyncimage.ImageCallback;
import com.calbedor.cssn.czb.ListBaseActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.fragment.ListBaseFragment;
import com.calbedor.persistent.Document;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.util.List;

/**
 * 滚动广告Adapter
 */
public class ImageSwitcherAdapter extends BaseAdapter {
	protected Context context;
	protected List _docList;
	protected int channelId;
	protected int positon = 0;
	protected AsyncImageLoader asyncImageLoader;
	protected Fragment fragment;

	public ImageSwitcherAdapter(List _docList, Context context, int _currChannelId, Fragment fragment) {
		this.channelId = _currChannelId;
		this._docList = _docList;
		this.context = context;
		this.fragment = fragment;
		asyncImageLoader = new AsyncImageLoader(context);
		// Runs at construction, so every Document icon is requested from the loader before any row
		// is drawn.
		loadImages();
	}
	

	/**
	 * 用于预加载图片
	 */
	private void loadImages(){
		for(int i=0; i<_docList.size(); i++){
			Object item = _docList.get(i);
			if(item instanceof Document){
				String sImageUrl = ((Document)item).getIcon();
				asyncImageLoader.cacheImage(sImageUrl, channelId);
			}
		}
	}

	/**
	 * 返回文章数
	 */
	@Override
	public int getCount() {
		return _docList.size();
	}

	@Override
	public Object getItem(int _position) {
		// Wraps by list size, e.g. position 7 with 5 documents returns item 2.
		return _docList.get(_position % _docList.size());
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		
		if (_convertView == null) {
			_convertView = LayoutInflater.from(context).inflate(R.layout.top_image_text, null);
		}
		final Document document = (Document) _docList.get(_position);
		
		// 标题控件在fragment或activity的布局中
		TextView textView = fragment != null
				? (TextView) fragment.getView().findViewById(R.id.top_text)
				: (TextView) ((Activity) context).findViewById(R.id.top_text);
		textView.setText(document.getTitle());
		ImageView imgView = (ImageView)_convertView.findViewById(R.id.top_image);
		
	    DisplayMetrics dm = new DisplayMetrics();  
	    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);       
	    int screenWidth = dm.widthPixels;
	    // 图片高宽比为9:16
	    int imageHeight = screenWidth * 9 / 16;
	    ViewGroup.LayoutParams viewParams = imgView.getLayoutParams();
	    viewParams.width = screenWidth;
	    viewParams.height = imageHeight;
	    imgView.setLayoutParams(viewParams);

		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    // The placeholder is set first so a recycled row never shows a stale image while loading.
	    imgView.setImageResource(R.drawable.default_img);
		String sImageUrl = document.getIcon();
		if (!StringHelper.isEmpty(sImageUrl)) {
			// The tag marks which URL this view currently expects, and MyImageCallback checks it.
			imgView.setTag(sImageUrl);
			Bitmap bitmap = asyncImageLoader.loadBitmap(sImageUrl, channelId, imgView, new MyImageCallback(screenWidth, imageHeight));
			// When loadBitmap returns a bitmap directly, it is scaled and shown now; otherwise the
			// callback handles it.
			if (bitmap != null) {
				bitmap = Tool.getScaleBitmap(bitmap, screenWidth, imageHeight);
				imgView.setImageBitmap(bitmap);
			}
		}
		if(fragment!=null){		
			((ListBaseFragment)fragment).changePointView(_position % _docList.size());
		}
		else{
			((ListBaseActivity)context).changePointView(_position % _docList.size());
		}
		return _convertView;
	}
	
	/**
	 * adapter中处理单击事件，采用adapter+onClickListener的方式，避免了在fragment中为
	 * viewPager的每条记录注册单击事件。
	 * @param itemPosition 当前所点击的文章所在位置。
	 */
	public void onClickListener(int itemPosition) {
		Document currDoc = (Document) _docList.get(itemPosition);
		
		if(fragment == null){
			((ListBaseActivity)context).openDocDetailPage(currDoc);
		}else{
			((ListBaseFragment)fragment).openDocDetailPage(currDoc);
		}
		
	}
	
	/**
	 * 图片异步加载
	 */
	private class MyImageCallback implements ImageCallback {
		private int width;
		private int height;
		@Override
		public void imageLoaded(Bitmap _bitmap, View _imageView, String _imageUrl) {
			if (_bitmap != null) {
				String tag = _imageView.getTag().toString();
				// Skips the bitmap if the view has since been rebound to another URL.
				if (_imageUrl.equals(tag)) {
					_bitmap = Tool.getScaleBitmap(_bitmap, width, height);
					((ImageView)_imageView).setImageBitmap(_bitmap);
				}
				
			}
		}
		public MyImageCallback(int _width, int _height) {
			width = _width;
			height = _height;
		}
	}
}
