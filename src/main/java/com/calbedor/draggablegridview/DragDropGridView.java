/*
 * Lays out the adapter's cell views and runs one touch sequence at a time. Down on a movable cell
 * posts mStartDrag after the long-press timeout. A move past the slop before that cancels it; a
 * move after that drags the cell by translation. Up then either reorders (dragging), deletes (no
 * movement, no long press) or does nothing. Each call that changes data is followed by rebuild,
 * which recreates every child, so child indices always equal adapter positions.
 */
package com.calbedor.draggablegridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 可拖动的网格：按 DragDropGridAdapter 的列数、行数和间距排列它给出的各格 view。
 * 单击一格调 deleteItem(position)，长按后拖到另一格松开调 reorderItems(from, to)；
 * 前 regularCount() 格固定，不响应点击和拖动，也不能作为拖放目标。
 * 它注册为 adapter 的观察者，数据变化时以及自己调用 adapter 之后都重建各格。
 */
public class DragDropGridView extends ViewGroup {
	private DragDropGridAdapter mAdapter;
	/**
	 * Distance in pixels a finger may move before a touch no longer counts as a tap or a long
	 * press.
	 */
	private final int mTouchSlop;
	private int mCellWidth;
	private int mCellHeight;
	/** 按下的格，-1为无 */
	private int mDownIndex = -1;
	/** 正在拖动的格，-1为无 */
	private int mDragIndex = -1;
	private float mDownX;
	private float mDownY;
	private boolean mMoved;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	/**
	 * Kept in a field so that removeCallbacks can cancel the exact Runnable that was posted.
	 */
	private final Runnable mStartDrag = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragDropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 拖动的格画在最上面
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(DragDropGridAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// The grid rebuilds even when the same adapter is set again, which lets callers refresh it
		// after changing the data directly.
		rebuild();
	}

	/**
	 * 按adapter当前数据重新生成各格。
	 */
	private void rebuild() {
		// Any pending long press and the stored indices belong to the old children, so they are
		// dropped before the views are replaced.
		removeCallbacks(mStartDrag);
		mDownIndex = -1;
		mDragIndex = -1;
		removeAllViews();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++)
				addView(mAdapter.view(i));
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = getPaddingTop() + getPaddingBottom();
		mCellHeight = 0;
		if (mAdapter != null) {
			int cols = mAdapter.columnCount();
			int pad = mAdapter.itemPadding();
			int rows = mAdapter.rowCount();
			// Example: width 400, no padding, 4 columns and a spacing of 8 give (400 - 24) / 4 =
			// 94 px per cell.
			mCellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - pad * (cols - 1)) / cols);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int h = child.getLayoutParams().height;
				child.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
						h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
								: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
			}
			// Height follows the adapter's rowCount, not the number of children. Example: 3 rows
			// of 40 px with spacing 8 give 3 * 40 + 2 * 8 = 136 plus the vertical padding.
			// resolveSize then fits this to the parent's constraint.
			height += rows * mCellHeight + Math.max(0, rows - 1) * pad;
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mAdapter == null)
			return;
		int cols = mAdapter.columnCount();
		int pad = mAdapter.itemPadding();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Cells fill row by row. Example: with 4 columns, i = 5 is column 1 of row 1.
			int left = getPaddingLeft() + (i % cols) * (mCellWidth + pad);
			int top = getPaddingTop() + (i / cols) * (mCellHeight + pad);
			child.layout(left, top, left + mCellWidth, top + child.getMeasuredHeight());
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (mDragIndex < 0 || mDragIndex >= childCount)
			return i;
		if (i == childCount - 1)
			return mDragIndex;
		return i >= mDragIndex ? i + 1 : i;
	}

	/**
	 * Children never receive touches, so cells are found by coordinates in indexAt.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 各格的触摸都由网格处理
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
			mDownIndex = indexAt(mDownX, mDownY);
			// 空白处和固定格不响应
			if (mDownIndex < mAdapter.regularCount()) {
				mDownIndex = -1;
				return false;
			}
			postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragIndex >= 0) {
				View view = getChildAt(mDragIndex);
				// The translation is measured from the down point; the cell keeps its layout slot,
				// and only its drawing moves.
				view.setTranslationX(ev.getX() - mDownX);
				view.setTranslationY(ev.getY() - mDownY);
			} else if (!mMoved && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop) {
				// 长按前移动了，既不是点击也不拖动
				mMoved = true;
				removeCallbacks(mStartDrag);
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mStartDrag);
			if (mDragIndex >= 0) {
				int from = mDragIndex;
				int to = indexAt(ev.getX(), ev.getY());
				stopDrag();
				// indexAt checks layout bounds, not translated positions. Dropping on blank space
				// (-1), on a fixed cell or back on the cell's own slot only ends the drag.
				if (to >= mAdapter.regularCount() && to != from) {
					mAdapter.reorderItems(from, to);
					rebuild();
				}
			} else if (!mMoved && mDownIndex >= 0) {
				// A tap deletes the cell that was under the finger on down, whatever cell the
				// finger is over when it lifts.
				mAdapter.deleteItem(mDownIndex);
				rebuild();
			}
			mDownIndex = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel never changes data; it only resets the visuals and the pending long press.
			removeCallbacks(mStartDrag);
			stopDrag();
			mDownIndex = -1;
			return true;
		}
		return true;
	}

	/**
	 * @return 包含 (x, y) 的格，没有则-1
	 */
	private int indexAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return i;
		}
		return -1;
	}

	/**
	 * 长按时间到且未移动：按下的格开始跟随手指。
	 */
	private void startDrag() {
		// Does nothing if the finger moved, if rebuild cleared mDownIndex, or if the children
		// changed since the down.
		if (mMoved || mDownIndex < 0 || mDownIndex >= getChildCount())
			return;
		mDragIndex = mDownIndex;
		View view = getChildAt(mDragIndex);
		// Shows the picked-up cell as enlarged and semi-transparent; stopDrag restores all of
		// these properties.
		view.setAlpha(0.7f);
		view.setScaleX(1.2f);
		view.setScaleY(1.2f);
		// 拖动时不让外层滚动控件抢走事件
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	private void stopDrag() {
		// The bounds check covers a drag whose children were replaced by rebuild in the meantime.
		if (mDragIndex >= 0 && mDragIndex < getChildCount()) {
			View view = getChildAt(mDragIndex);
			view.setAlpha(1f);
			view.setScaleX(1f);
			view.setScaleY(1f);
			view.setTranslationX(0);
			view.setTranslationY(0);
		}
		mDragIndex = -1;
		invalidate();
	}
}
