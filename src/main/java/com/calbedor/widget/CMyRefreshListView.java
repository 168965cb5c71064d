/*
 * Implements pull-to-refresh by stacking a header above a list in a vertical LinearLayout and
 * hiding the header with a negative top margin equal to its height. onInterceptTouchEvent takes
 * over a downward drag only when the list is at its top. onTouchEvent then maps the drag distance
 * to how much header shows and to one of four states, and setState reports each change to the
 * listener. A refresh holds the header fully open until refreshDone. Both setRefreshView and
 * setOnRefreshListener must be called before any pull is accepted.
 */
package com.calbedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 下拉刷新列表：竖直排列的刷新头（setRefreshView 载入，平时藏在上方）和自己创建的 CMyListView。
 * 列表在顶部时向下拖动拉出刷新头，状态经 OnRefreshListener.updateRefreshView 交给调用方显示：
 * 0 可以下拉，1 下拉中，2 松开刷新，3 正在刷新。松开时若 onPrepareRefresh 同意则调 doRefresh，
 * 直到 refreshDone() 收起刷新头。布局中不要给它子控件。
 */
public class CMyRefreshListView extends LinearLayout {
	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** 箭头转向"松开刷新"的动画 */
	public RotateAnimation m_oAnimation;
	/** 箭头转回"下拉刷新"的动画 */
	public RotateAnimation m_oReverseAnimation;

	private final CMyListView mListView;
	/**
	 * The minimum downward movement before a drag counts as a pull rather than a tap.
	 */
	private final int mTouchSlop;
	private View mHeader;
	private int mHeaderHeight;
	private OnRefreshListener mListener;
	private String mBoxId;
	private int mState = STATE_IDLE;
	private boolean mForbidPull;
	private float mDownY;

	/**
	 * 刷新的回调，_sBoxId 为 setOnRefreshListener 时传入的名称。
	 */
	public interface OnRefreshListener {
		/** 松开刷新时调用，返回false则取消这次刷新 */
		public boolean onPrepareRefresh(String _sBoxId);

		/** 状态由 _nLastPullDown 变为 _nPullDown 时更新刷新头 _pullHeader 的显示 */
		public void updateRefreshView(String _sBoxId, View _pullHeader, int _nLastPullDown, int _nPullDown);

		/** 开始刷新，完成后调用方调 refreshDone() */
		public void doRefresh(String _sBoxId);
	}

	public CMyRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mListView = new CMyListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_oAnimation = rotation(0, -180);
		m_oReverseAnimation = rotation(-180, 0);
	}

	private static RotateAnimation rotation(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// setFillAfter keeps the arrow at its end angle after the 250 ms turn instead of snapping
		// back.
		animation.setDuration(250);
		animation.setFillAfter(true);
		return animation;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * 载入刷新头布局，放在列表上方并藏起来。
	 */
	public void setRefreshView(int layoutId) {
		if (mHeader != null)
			removeView(mHeader);
		mHeader = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		// Measuring with UNSPECIFIED gives the header's natural height before any layout pass,
		// which the margin arithmetic in setHeaderShown depends on.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// Index 0 places the header above the list that the constructor added.
		addView(mHeader, 0);
		setHeaderShown(0);
	}

	public void setOnRefreshListener(String boxId, OnRefreshListener listener) {
		mBoxId = boxId;
		mListener = listener;
		// Re-reporting the current state lets a newly set listener draw the header's initial look,
		// but only when a header is already set.
		setState(mState);
	}

	/**
	 * 禁止或允许下拉。
	 */
	public void forbidPull(boolean forbid) {
		mForbidPull = forbid;
	}

	/**
	 * 回到"可以下拉"状态并收起刷新头；正在刷新时不变，由 refreshDone() 结束。
	 */
	public void reset() {
		// A running refresh is left alone, so the header stays open while doRefresh is still
		// working.
		if (mState != STATE_REFRESHING) {
			setHeaderShown(0);
			setState(STATE_IDLE);
		}
	}

	/**
	 * 刷新完成：收起刷新头。
	 */
	public void refreshDone() {
		setHeaderShown(0);
		setState(STATE_IDLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded here because once the parent intercepts, later moves no longer pass through
			// this method, and onTouchEvent measures from this starting point.
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only a downward move beyond the touch slop while the list sits at its
			// top. Upward moves, and any drag in a scrolled list, stay with the list.
			return canPull() && ev.getY() - mDownY > mTouchSlop && isListAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning canPull claims the gesture when a down reaches this view directly, so that
			// later moves arrive here.
			mDownY = ev.getY();
			return canPull();
		case MotionEvent.ACTION_MOVE:
			if (!canPull())
				return false;
			// 拉出的高度为手指移动距离的一半
			int shown = Math.max(0, (int) ((ev.getY() - mDownY) / 2));
			// With a 100 px header, a 150 px drag shows 75 px (pull), a 220 px drag shows 110 px
			// (release), and dragging back above the start shows 0 (idle).
			setHeaderShown(shown);
			int state = shown == 0 ? STATE_IDLE : (shown >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			if (state != mState)
				setState(state);
			return true;
		case MotionEvent.ACTION_UP:
			// Only a release past the full header height, with the listener's approval, starts a
			// refresh. Otherwise control falls through to the cancel branch, which hides the
			// header again.
			if (mState == STATE_RELEASE && mListener.onPrepareRefresh(mBoxId)) {
				setHeaderShown(mHeaderHeight);
				setState(STATE_REFRESHING);
				mListener.doRefresh(mBoxId);
				return true;
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// A refresh in progress keeps its header open; in every other state the header snaps
			// shut and the state returns to idle.
			if (mState != STATE_REFRESHING) {
				setHeaderShown(0);
				if (mState != STATE_IDLE)
					setState(STATE_IDLE);
			}
			return true;
		}
		return false;
	}

	private boolean canPull() {
		// Requiring a listener here is what lets the release branch call mListener without a null
		// check, because release is only reached through moves that passed canPull.
		return !mForbidPull && mHeader != null && mListener != null && mState != STATE_REFRESHING;
	}

	private boolean isListAtTop() {
		// An empty list counts as being at the top, so a pull can still load the first data.
		if (mListView.getChildCount() == 0)
			return true;
		// The first row's top is compared with the padding, so a first row that is partly scrolled
		// away does not count as the top.
		return mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	/**
	 * 刷新头露出 shown 像素（0为全部藏起）。
	 */
	private void setHeaderShown(int shown) {
		if (mHeader == null)
			return;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mHeader.getLayoutParams();
		// The margin is shown minus the height: 0 gives -height (hidden), height gives 0 (fully
		// open), and larger values push the header further down.
		lp.topMargin = shown - mHeaderHeight;
		mHeader.setLayoutParams(lp);
	}

	private void setState(int state) {
		int last = mState;
		mState = state;
		// Passing the previous state together with the new one lets the listener tell which
		// transition happened.
		if (mListener != null && mHeader != null)
			mListener.updateRefreshView(mBoxId, mHeader, last, state);
	}
}
