/*
 * Runs a background thread for as long as the service lives. The thread sleeps for the configured
 * push interval and, if the push switch is on, asks DocumentService for the push list.
 * DocumentService keeps the list's timestamp under lpt in the push_list preferences. The service
 * reads that value before and after the query and notifies only when the query changed it. The
 * notification shows the newest document's title and opens it in an activity chosen from its
 * address.
 */
package com.calbedor.push_info;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.calbedor.cssn.czb.DocWebViewActivity;
import com.calbedor.cssn.czb.DocumentDetailActivity;
import com.calbedor.cssn.czb.FileDocActivity;
import com.calbedor.cssn.czb.PushListActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.SettingActivity;
import com.calbedor.persistent.Document;
import com.calbedor.push_info.util.SysSettingHelper;
import com.calbedor.service.DocumentService;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;

import java.util.List;

/**
 * 推送服务：设置中的推送开关打开时，按推送间隔检查推送列表（cs.xml 的 notifylistlpturl 时间戳，
 * 变化时取回 notifylisturl），为最新一条消息发通知，点击通知打开该消息。
 */
public class PushService extends Service {

	private static final String TAG = "PushService";
	private static final String CHANNEL_ID = "push";
	private static final int NOTIFICATION_ID = 1;
	/* DocumentService 保存推送列表时间戳的设置文件和键 */
	private static final String PUSH_LIST = "push_list";
	private static final String LPT = "lpt";

	/**
	 * Volatile, so the loop sees the false written by onDestroy on the main thread.
	 */
	private volatile boolean mRunning;
	private Thread mPollThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mRunning = true;
		mPollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sleeps before each check, so the first check comes one full interval after
				// creation.
				while (mRunning) {
					try {
						Thread.sleep(SysSettingHelper.getPushSleepTime(PushService.this));
					} catch (InterruptedException e) {
						break;
					}
					if (isPushOn()) {
						checkPushList();
					}
				}
			}
		});
		mPollThread.start();
	}

	@Override
	public void onDestroy() {
		mRunning = false;
		mPollThread.interrupt();
		super.onDestroy();
	}

	/**
	 * 设置界面的推送开关（SettingActivity 保存，默认打开）
	 */
	private boolean isPushOn() {
		return getSharedPreferences(SettingActivity.SWITCH_INFO_PUSH, MODE_PRIVATE)
				.getBoolean(SettingActivity.IS_PUSH, true);
	}

	/**
	 * 由 DocumentService 检查时间戳并取回推送列表；时间戳变了就通知最新一条
	 */
	private void checkPushList() {
		SharedPreferences pushList = getSharedPreferences(PUSH_LIST, MODE_PRIVATE);
		// Read before the query, so a change DocumentService makes during it can be detected.
		String sOldLpt = pushList.getString(LPT, "0");
		List<Document> docs;
		try {
			docs = new DocumentService(this).queryPushDocuments();
		} catch (Exception e) {
			CMyLog.e(TAG, e.getMessage());
			return;
		}
		if (sOldLpt.equals(pushList.getString(LPT, "0")) || docs.isEmpty()) {
			return;
		}
		Document newest = docs.get(0);
		// Times are compared as strings, which follows time order for the fixed yyyy-MM-dd
		// HH:mm:ss form. An entry without a time never replaces another, and if none has a time
		// the first entry is shown.
		for (Document doc : docs) {
			String sTime = doc.getCrTime();
			if (sTime != null && (newest.getCrTime() == null || sTime.compareTo(newest.getCrTime()) > 0)) {
				newest = doc;
			}
		}
		showNotification(newest);
	}

	private void showNotification(Document _doc) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists leaves that channel in place, so this can
			// run on every notification.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// FLAG_UPDATE_CURRENT with a fixed request code makes the pending intent carry this
		// document's extras instead of an earlier one's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, makeOpenIntent(_doc),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(_doc.getTitle())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// A fixed id makes each new notification replace the previous one rather than stacking.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * 与 PushListActivity 点击消息相同的打开方式；地址为空或不是 http(s) 时打开推送列表
	 */
	private Intent makeOpenIntent(Document _doc) {
		Intent intent = new Intent();
		String sUrl = _doc.getUrl();
		if (StringHelper.isEmpty(sUrl) || !(sUrl.startsWith("http://") || sUrl.startsWith("https://"))) {
			intent.setClass(this, PushListActivity.class);
		} else {
			// Examples: ".../a.xml" opens the detail page, ".../page" with no dot after its last
			// slash opens the web view, and ".../a.pdf" opens the file viewer.
			if (sUrl.endsWith(".xml")) {
				intent.setClass(this, DocumentDetailActivity.class);
				intent.putExtra("ispush", true);
			} else if (sUrl.endsWith(".html") || sUrl.endsWith(".htm")
					|| sUrl.substring(sUrl.lastIndexOf("/")).indexOf(".") < 0) {
				intent.setClass(this, DocWebViewActivity.class);
			} else {
				intent.setClass(this, FileDocActivity.class);
			}
			intent.putExtra("doc", _doc);
		}
		// Needed because the intent is started from a service, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
