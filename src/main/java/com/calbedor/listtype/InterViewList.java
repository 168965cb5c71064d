/*
 * Renders document rows that show a subject, guest and time, plus a full-width image. getView
 * reuses rows through a ViewHolder stored as the view's tag, resets the image to a default
 * picture, and starts an async load of a size-specific variant of the icon URL. setImageView then
 * fits any loaded bitmap to the screen width.
 */
package com.calbedor.listtype;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.cssn.asyncimage.ImageCallback;
import com.calbedor.cssn.czb.R;
import com.calbedor.persistent.Document;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.util.List;
import java.util.Map;

public class InterViewList extends BaseListTypeHandler {

	/**
	 * Caches the row's child views, so a reused row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView subject;
		public TextView guest;
		public TextView time;
		public ImageView image;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView,
			ViewGroup parent, int position, List _dataList,int _channelId ,Context context) {
		Document data = (Document) _dataList.get(position);
		Map docParams = data.getParams();
		View v = convertView;
		ViewHolder viewHolder=new ViewHolder();
		if (v == null) {
			v = inflater.inflate(R.layout.interview_item_layout, parent, false);

			viewHolder.subject=(TextView)v.findViewById(R.id.subject_value);
			viewHolder.guest=(TextView)v.findViewById(R.id.guest_value);
			viewHolder.time=(TextView)v.findViewById(R.id.time_value);
			viewHolder.image=(ImageView)v.findViewById(R.id.image);
			v.setTag(viewHolder);
		}else{
			// A convertView passed in must have come from this method, since its tag is cast to
			// ViewHolder.
			viewHolder=(ViewHolder)v.getTag();
		}
		
		viewHolder.subject.setText(data.getTitle());
		// The guest text comes from the document's "people" parameter, which must be a String or
		// null.
		viewHolder.guest.setText((String)docParams.get("people"));
		viewHolder.time.setText((String)docParams.get(""));
		
		ImageView	image=viewHolder.image;
		image.setImageResource(R.drawable.imageswitcher_default);
	    // Asks Tool for a variant of the icon URL marked "_480"; that variant is the one loaded.
	    String imageUrl=Tool.getSpecialImageUrl(data.getIcon(), "_480");
		// The size is reset to full width and wrap height on every bind, because setImageView may
		// have given a recycled row a fixed size for its earlier image.
		ViewGroup.LayoutParams params=image.getLayoutParams();
		params.width=ViewGroup.LayoutParams.MATCH_PARENT;
		params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		image.setLayoutParams(params);
	    
	    //设置图片
	    if(!StringHelper.isEmpty(imageUrl))
	    {
	    	// The callback applies a late bitmap only when it is non-null and its URL equals the
	    	// string form of the image view's tag.
	    	Bitmap immage = asyncImageLoader.loadBitmap(imageUrl,_channelId,image, new ImageCallback(){
	    		 @Override
	 	        public void imageLoaded(Bitmap imageBitmap,
	 	                View imageView, String imageUrl) {
	 	            if(imageBitmap!=null&&imageUrl.equals(imageView.getTag().toString())){
	 	              setImageView((ImageView)imageView, imageBitmap);
	 	            }
	 	        }
	    	});
	    	// A non-null return means the bitmap was available at once and is applied now.
	    	if(immage!=null){
	    		setImageView(image, immage);
	    	}
		}
		return v;
	}
	
	
	/**
	 * 判断图片是否合适,并设置图片
	 * **/
	private void setImageView(ImageView imageView,Bitmap bitmap){
		// m_oContext must be an Activity, because its window manager supplies the screen width.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)m_oContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// The usable width is the screen width minus 16 dp. For example, at 1032 px usable width a
		// 2064x1000 bitmap gets height 1032*1000/2064 = 500, using integer division.
		int viewWidth= displayMetrics.widthPixels-DensityUtil.dip2px(m_oContext, 16);//适应不同的屏幕
		if(viewWidth<bitmap.getWidth()){
		     //如果View的宽度小于图片宽度，则按比例缩放图片
			int viewHeight=(viewWidth*bitmap.getHeight()/bitmap.getWidth());
			ViewGroup.LayoutParams params=imageView.getLayoutParams();
			params.width=viewWidth;
			params.height=viewHeight;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			bitmap=Tool.getScaleBitmap(bitmap, viewWidth, viewHeight);
			}
		// A bitmap no wider than the usable width is set unscaled, keeping the size getView set.
		imageView.setImageBitmap(bitmap);
	}

}
