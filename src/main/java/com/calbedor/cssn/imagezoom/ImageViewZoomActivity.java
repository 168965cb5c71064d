/*
 * Shows one image with pinch and button zoom. The URL, channel id and optional background colour
 * come from the intent extras, and a placeholder bitmap is shown at once. AsyncImageLoader either
 * returns a cached bitmap immediately or delivers it later through the callback; both paths put
 * the image into the zoom view, hide the loading layout and show the content. One ImageZoomState
 * is shared by the touch listener, the zoom buttons and the view, so every zoom change goes
 * through that object.
 */
package com.calbedor.cssn.imagezoom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.asyncimage.ImageCallback;
import com.calbedor.cssn.czb.R;
import com.calbedor.view.ImageZoomView;

public class ImageViewZoomActivity extends Activity {

	private ImageZoomView zoomView;
	private Bitmap bitmap;
	private SimpleImageZoomListener zoomListener;
	private ImageZoomState zoomState;
	private ZoomControls zoomCtrl;
	private RelativeLayout loadinglayout;
	private RelativeLayout mContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_layout);
		
		zoomView = (ImageZoomView)findViewById(R.id.zoomView);
		loadinglayout = (RelativeLayout)findViewById(R.id.loading_layout);
		mContent = (RelativeLayout)findViewById(R.id.imagezoomcontent);
		
		// 获取传递图片的URL地址
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		
		String sImageUrl = data.getString("imageurl");
		int nChannelId = data.getInt("channelid");
		
		int nViewBGColorId = data.getInt("background");
		// getInt gives 0 for a missing extra, so the colour is only set when a positive resource
		// id was passed.
		if(nViewBGColorId > 0)
			zoomView.setBackgroundColor(getResources().getColor(nViewBGColorId));
		
		
		zoomView.setImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.piclist_default));
		
		// 根据URL异步获取图片
		AsyncImageLoader loader = new AsyncImageLoader(this);
		bitmap = loader.loadBitmap(sImageUrl, nChannelId, zoomView, new ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmap, View imageView, String imageUrl) {
				
				// The loading layout is hidden even when loading failed and bitmap is null, which
				// leaves the placeholder on screen.
				if(bitmap != null)
					((ImageZoomView)imageView).setImage(bitmap);
				loadinglayout.setVisibility(View.GONE);
				mContent.setVisibility(View.VISIBLE);
			}
		});
		// 是否缓存中已经有了
		if(bitmap != null){
			zoomView.setImage(bitmap);
		    loadinglayout.setVisibility(View.GONE);
		    mContent.setVisibility(View.VISIBLE);
		}
		
		zoomState = new ImageZoomState();
		zoomListener = new SimpleImageZoomListener();
		zoomListener.setZoomState(zoomState);
		
		zoomCtrl = (ZoomControls)findViewById(R.id.zoomCtrl);
		setImageController();
		
		zoomView.setImageZoomState(zoomState);
		zoomView.setOnTouchListener(zoomListener);
		
		zoomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setFullScreen();	
			}
		});
	}
	
	private void setImageController(){
		
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				// Each press moves the zoom by 0.25 and then notifies the state's observers; this
				// method applies no limit to the value.
				zoomState.setmZoom(zoomState.getmZoom() + 0.25f);
				zoomState.notifyObservers();
			}
		});
		
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				zoomState.setmZoom(zoomState.getmZoom() - 0.25f);
				zoomState.notifyObservers();
			}
		});
	}
	
	private void setFullScreen(){
		
		if(zoomCtrl != null){
			
			// Only VISIBLE and GONE are handled, so controls in any other visibility state are
			// left as they are.
			if(zoomCtrl.getVisibility() == View.VISIBLE){
				zoomCtrl.hide();
				
			}else if(zoomCtrl.getVisibility() == View.GONE){
				zoomCtrl.show();
			}
		}
		
	}
}
