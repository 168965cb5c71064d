/*
 * A ScrollView that shows every touch event to an optional GestureDetector before normal dispatch,
 * so gestures are seen even when a child consumes the touch.
 */
package com.calbedor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 把每个触摸事件先交给设置的 GestureDetector（如文章页右滑关闭），再照常滚动。
 */
public class MyScrollView extends ScrollView {
	private GestureDetector mGestureDetector;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector detector) {
		mGestureDetector = detector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 子控件会消费事件，所以在分发前交给手势识别器
		if (mGestureDetector != null)
			mGestureDetector.onTouchEvent(ev);
		// The detector's result is ignored; scrolling and child handling go on unchanged.
		return super.dispatchTouchEvent(ev);
	}
}
