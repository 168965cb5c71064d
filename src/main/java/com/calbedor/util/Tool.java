/*
 * Static helpers used across screens. Image address helpers insert or strip a size suffix before
 * the extension and undo each other for the suffixes in IMAGE_SIZE_SUFFIXES. Cache helpers clear
 * data through DocumentService on a background thread and measure the size of the tree under
 * FilePathHelper's root. The back-key exit keeps the last press time in a static field shared by
 * all activities. exit closes every activity registered with ActivityManager.
 */
package com.calbedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.calbedor.cssn.czb.AboutActivity;
import com.calbedor.cssn.czb.ActivityManager;
import com.calbedor.cssn.czb.SettingActivity;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 通用工具：网络及离线状态、图片地址与缩放、缓存、退出程序和打开设置等页面
 */
public class Tool {

	// 程序请求的各种尺寸图片地址后缀，见 getSpecialImageUrl
	private static final String[] IMAGE_SIZE_SUFFIXES = { "_120", "_200", "_300", "_480" };

	// 两次按返回键退出的间隔(毫秒)
	private static final long EXIT_INTERVAL = 2000;

	// 上次按返回键的时间
	private static long m_lLastBackTime = 0;

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean checkNetWork(Context _context) {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 是否处于离线状态(与 SysSettingHelper 为同一设置)
	 */
	public static boolean isOffline(Context _context) {
		// A null context reads as online.
		return _context != null && SysSettingHelper.isOffline(_context);
	}

	/**
	 * 保存离线状态
	 */
	public static void setOffline(Context _context, boolean _offline) {
		SysSettingHelper.saveOffline(_context, _offline ? "1" : "0");
	}

	/**
	 * 取指定尺寸图片的地址：在扩展名前加上尺寸后缀，如 a.jpg 加 "_120" 为 a_120.jpg
	 */
	public static String getSpecialImageUrl(String _url, String _sizeSuffix) {
		if (StringHelper.isEmpty(_url) || StringHelper.isEmpty(_sizeSuffix)) {
			return _url;
		}
		int nDot = _url.lastIndexOf('.');
		if (nDot <= _url.lastIndexOf('/')) {
			return _url + _sizeSuffix;
		}
		return _url.substring(0, nDot) + _sizeSuffix + _url.substring(nDot);
	}

	/**
	 * 取原图地址：去掉 getSpecialImageUrl 加上的尺寸后缀，没有后缀时原样返回
	 */
	public static String getOriginalUrl(String _url) {
		if (StringHelper.isEmpty(_url)) {
			return _url;
		}
		int nDot = _url.lastIndexOf('.');
		if (nDot <= _url.lastIndexOf('/')) {
			// Without an extension, the whole address is the name and the extension part is empty.
			nDot = _url.length();
		}
		String sName = _url.substring(0, nDot);
		for (int i = 0; i < IMAGE_SIZE_SUFFIXES.length; i++) {
			if (sName.endsWith(IMAGE_SIZE_SUFFIXES[i])) {
				// For "x/a_120.jpg", the name "x/a_120" ends with "_120", which is cut off, giving
				// "x/a.jpg".
				return sName.substring(0, sName.length() - IMAGE_SIZE_SUFFIXES[i].length()) + _url.substring(nDot);
			}
		}
		return _url;
	}

	/**
	 * 缩放图片到指定大小，宽或高不大于0时返回原图
	 */
	public static Bitmap getScaleBitmap(Bitmap _bitmap, int _width, int _height) {
		if (_bitmap == null || _width <= 0 || _height <= 0) {
			return _bitmap;
		}
		// Returns a new filtered bitmap; the original is left to the caller.
		return Bitmap.createScaledBitmap(_bitmap, _width, _height, true);
	}

	/**
	 * 数据是否与列表类型要求的数据类型一致：Document 为文档，Channel 为栏目，其他为微博
	 */
	public static boolean isDataMatchListType(BaseListTypeHandler _handler, List _dataList) {
		if (_handler == null || _dataList == null || _dataList.isEmpty()) {
			return false;
		}
		// Only the first element decides the type; anything other than Document or Channel counts
		// as weibo.
		Object data = _dataList.get(0);
		int nDataType;
		if (data instanceof Document) {
			nDataType = AppConstants.OBJ_TYPE_DOCUMENT;
		} else if (data instanceof Channel) {
			nDataType = AppConstants.OBJ_TYPE_CHANNEL;
		} else {
			nDataType = AppConstants.OBJ_TYPE_WEIBO;
		}
		return nDataType == _handler.getListDataType();
	}

	/**
	 * 在后台清除全部缓存，完成后发送刷新缓存大小的广播
	 */
	public static void clearCacheData(Context _context) {
		// The application context keeps the thread from holding on to an activity after it closes.
		final Context context = _context.getApplicationContext();
		new Thread() {
			public void run() {
				new DocumentService(context).clearCacheData(AppConstants.CLEAR_CACHE_ALL_MODE);
				Intent intent = new Intent(SettingActivity.UPDATE_CACHE_SIZE_ACTION);
				// setPackage limits delivery to receivers in this app.
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}.start();
	}

	/**
	 * 数据根目录的大小，如 "0b"、"12.50kb"、"3.20mb"
	 */
	public static String getCacheSize() {
		double dSize = getFileSize(new File(FilePathHelper.getRootFilePath()));
		String[] units = { "b", "kb", "mb", "gb" };
		int nUnit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is gb: 12800 bytes gives 12.5
		// and "12.50kb", and 500 bytes gives "500b".
		while (dSize >= 1024 && nUnit < units.length - 1) {
			dSize /= 1024;
			nUnit++;
		}
		if (nUnit == 0) {
			return (long) dSize + units[0];
		}
		return new DecimalFormat("0.00").format(dSize) + units[nUnit];
	}

	private static long getFileSize(File _file) {
		// A missing root is not a directory and has length 0, so the size reads "0b".
		if (!_file.isDirectory()) {
			return _file.length();
		}
		long lSize = 0;
		File[] files = _file.listFiles();
		// listFiles is null for an unreadable directory, which then counts as 0.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				lSize += getFileSize(files[i]);
			}
		}
		return lSize;
	}

	/**
	 * 退出程序：关闭 ActivityManager 中登记的所有页面和当前页面
	 */
	public static void exit(Activity _activity) {
		ActivityManager.getInstance().finishAll();
		// Finished separately in case the current activity is not registered.
		_activity.finish();
	}

	/**
	 * 按返回键退出：2秒内再按一次时退出程序
	 */
	public static void exit4KeyBack(Activity _activity) {
		long lNow = System.currentTimeMillis();
		if (lNow - m_lLastBackTime < EXIT_INTERVAL) {
			// Reset, so a third quick press starts a new two-second window instead of exiting
			// again.
			m_lLastBackTime = 0;
			exit(_activity);
		} else {
			m_lLastBackTime = lNow;
			Toast.makeText(_activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 打开设置页面
	 */
	public static void setting(Context _context) {
		_context.startActivity(new Intent(_context, SettingActivity.class));
	}

	/**
	 * 打开关于页面
	 */
	public static void showAbout(Context _context) {
		_context.startActivity(new Intent(_context, AboutActivity.class));
	}
}
