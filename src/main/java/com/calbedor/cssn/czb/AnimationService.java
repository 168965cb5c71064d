/*
 * Starts a one-off ScaleAnimation on a view, with the given start and end factors, duration, start
 * delay and listener.
 */
package com.calbedor.cssn.czb;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 动画服务：在视图上运行缩放动画（主页侧滑菜单的展开/收起）
 */
public class AnimationService {

	/**
	 * 缩放动画的起止比例（1 为原大小，0 为缩到无）
	 */
	public static class AnimationData {
		public float fromX;
		public float toX;
		public float fromY;
		public float toY;
	}

	/**
	 * 以视图左上角为原点运行缩放动画
	 * @param _view 动画视图
	 * @param _data 起止比例
	 * @param _duration 时长（毫秒）
	 * @param _offset 开始前的延迟（毫秒）
	 * @param _listener 动画开始/结束回调
	 */
	public void runScaleAnimation(View _view, AnimationData _data, int _duration,
			int _offset, Animation.AnimationListener _listener) {
		// The four-argument constructor scales around pivot (0, 0), the view's top-left corner.
		// For example fromX 1 and toX 0 collapse the view towards its left edge. Fill-after is not
		// set, so the view is drawn at its normal size again once the animation ends.
		ScaleAnimation animation = new ScaleAnimation(_data.fromX, _data.toX,
				_data.fromY, _data.toY);
		animation.setDuration(_duration);
		animation.setStartOffset(_offset);
		animation.setAnimationListener(_listener);
		_view.startAnimation(animation);
	}
}
