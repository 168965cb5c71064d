/*
 * Turns touches on the zoom view into ImageZoomState changes. Down records the start point; a
 * second finger starts a pinch; moves either scale by the change in finger spacing or pan by the
 * finger's movement; and the state is notified after each consumed move. mDragging decides whether
 * the final up is swallowed.
 */
package com.calbedor.cssn.imagezoom;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 缩放视图的触摸监听：单指拖动平移，双指捏合缩放，结果写入 ImageZoomState 并通知观察者。
 * 未超过触摸阈值的按下和抬起不消费，视图自己的点击（显示/隐藏缩放按钮）照常发生。
 */
public class SimpleImageZoomListener implements View.OnTouchListener {
	private ImageZoomState mState;
	private float mX;
	private float mY;
	/** 双指间距，0表示不在捏合 */
	private float mSpacing;
	private boolean mDragging;

	public void setZoomState(ImageZoomState state) {
		mState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no state attached, nothing is consumed.
		if (mState == null)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			mSpacing = 0;
			mDragging = false;
			// Not consuming the down leaves the view's own press and click handling intact until a
			// drag starts.
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Starting a pinch also counts as a drag, so lifting the fingers afterwards does not
			// trigger a click.
			mSpacing = spacing(event);
			startDrag(v);
			return true;
		case MotionEvent.ACTION_POINTER_UP: {
			// 剩下的手指继续平移
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(keep);
			mY = event.getY(keep);
			mSpacing = 0;
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (mSpacing > 0 && event.getPointerCount() > 1) {
				float spacing = spacing(event);
				if (spacing > 0) {
					// The zoom is multiplied by the ratio of the new spacing to the previous one.
					// Example: 100 px to 150 px at zoom 2 gives 3, and setmZoom still clamps it.
					// mSpacing is updated so each move compares with the previous move.
					mState.setmZoom(mState.getmZoom() * spacing / mSpacing);
					mSpacing = spacing;
				}
			} else {
				float dx = event.getX() - mX;
				float dy = event.getY() - mY;
				if (!mDragging) {
					// Below the slop the move is not consumed and mX/mY are left alone, so the
					// distance keeps adding up from the down point.
					if (Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
						return false;
					startDrag(v);
				}
				float zoom = mState.getmZoom();
				// Dividing by the zoom keeps the pan in zoom-1 pixels. Example: a 40 px finger
				// move at zoom 2 adds 20, so the image follows the finger.
				mState.setmPanX(mState.getmPanX() + dx / zoom);
				mState.setmPanY(mState.getmPanY() + dy / zoom);
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 拖动过则吞掉抬起，不触发点击
			boolean dragged = mDragging;
			mDragging = false;
			mSpacing = 0;
			return dragged;
		}
		// Other actions are consumed only while a drag is in progress.
		return mDragging;
	}

	/**
	 * 开始拖动：取消视图的按下状态和长按，之后的事件由本监听消费。
	 */
	private void startDrag(View v) {
		mDragging = true;
		v.cancelLongPress();
		v.setPressed(false);
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
