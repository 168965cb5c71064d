/*
 * Holds the zoom factor and the pan offset of a zoomable image. Setters only mark the object as
 * changed; the caller must call notifyObservers afterwards, so several setter calls lead to a
 * single notification and redraw.
 */
package com.calbedor.cssn.imagezoom;

import java.util.Observable;

/**
 * 图片缩放状态：缩放倍数（1为适应视图）和平移量。平移量是图片中心相对视图中心的偏移，
 * 以缩放为1时的像素计，因此改变缩放时视图中心处的图片内容不变。
 * 修改后调用 notifyObservers()，观察它的 ImageZoomView 随之重绘。
 */
public class ImageZoomState extends Observable {
	private static final float MIN_ZOOM = 0.25f;
	private static final float MAX_ZOOM = 8f;

	private float mZoom = 1f;
	private float mPanX;
	private float mPanY;

	public float getmZoom() {
		return mZoom;
	}

	/**
	 * 设置缩放倍数，限制在 0.25 到 8 之间。
	 */
	public void setmZoom(float zoom) {
		// Example: 10 is stored as 8, and 0.1 is stored as 0.25. The pan setters apply no limit.
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		setChanged();
	}

	public float getmPanX() {
		return mPanX;
	}

	public void setmPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public float getmPanY() {
		return mPanY;
	}

	public void setmPanY(float panY) {
		mPanY = panY;
		setChanged();
	}
}
