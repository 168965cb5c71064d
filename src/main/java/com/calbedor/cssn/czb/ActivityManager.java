/*
 * Holds one process-wide list of weak references to the activities registered by BaseActivity and
 * BaseFragmentActivity in onCreate. finishAll finishes those still alive and empties the list.
 * Both methods are synchronized on the single instance.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序打开的页面登记表，退出程序时据此关闭所有页面
 */
public class ActivityManager {

	private static ActivityManager instance = new ActivityManager();

	// 弱引用，已销毁的页面可以被回收
	private List<WeakReference<Activity>> m_oActivities = new ArrayList<WeakReference<Activity>>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	/**
	 * 登记页面，已登记的不重复登记
	 */
	public synchronized void addActivity(Activity _activity) {
		// Walks backwards so that removing cleared references does not skip the next entry.
		// Matching is by identity, so an activity is registered at most once.
		for (int i = m_oActivities.size() - 1; i >= 0; i--) {
			Activity activity = m_oActivities.get(i).get();
			if (activity == null) {
				m_oActivities.remove(i);
			} else if (activity == _activity) {
				return;
			}
		}
		m_oActivities.add(new WeakReference<Activity>(_activity));
	}

	/**
	 * 关闭所有登记的页面
	 */
	public synchronized void finishAll() {
		for (int i = 0; i < m_oActivities.size(); i++) {
			Activity activity = m_oActivities.get(i).get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing the list means activities created after finishAll start a new list.
		m_oActivities.clear();
	}
}
