/*
 * Draws one bitmap fitted inside the view, then scaled and shifted by an ImageZoomState that it
 * observes. setImageZoomState moves the observer registration from the old state to the new one,
 * and the state's notifications arrive in update. Every path ends in invalidate, so onDraw
 * recomputes the destination rectangle from the current zoom and pan each time.
 */
package com.calbedor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calbedor.cssn.imagezoom.ImageZoomState;

import java.util.Observable;
import java.util.Observer;

/**
 * 可缩放的图片视图：图片先按比例适应视图居中，再按观察的 ImageZoomState 缩放和平移；状态变化时重绘。
 */
public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDst = new RectF();
	private Bitmap mBitmap;
	private ImageZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setImageZoomState(ImageZoomState state) {
		// Unregistering from the previous state stops it from invalidating this view after it has
		// been replaced.
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		if (mState != null)
			mState.addObserver(this);
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zero width or height would make the fit ratios below divide by zero.
		if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0)
			return;
		float zoom = mState != null ? mState.getmZoom() : 1f;
		float panX = mState != null ? mState.getmPanX() : 0f;
		float panY = mState != null ? mState.getmPanY() : 0f;
		int w = getWidth();
		int h = getHeight();
		// The smaller ratio makes the whole image fit. A 400x200 bitmap in a 200x200 view gives
		// min(0.5, 1) = 0.5, and zoom 2 turns that into 1.0.
		float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight()) * zoom;
		float halfW = mBitmap.getWidth() * scale / 2;
		float halfH = mBitmap.getHeight() * scale / 2;
		// Pan is multiplied by zoom, so the same pan moves the image further when zoomed in.
		// Without a state the image sits exactly in the centre.
		float cx = w / 2f + panX * zoom;
		float cy = h / 2f + panY * zoom;
		mDst.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
		canvas.drawBitmap(mBitmap, null, mDst, mPaint);
	}
}
