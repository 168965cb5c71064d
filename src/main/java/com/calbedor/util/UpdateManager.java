/*
 * Checks on a worker thread whether the server offers a newer build and, if so, asks on the main
 * thread whether to download it. checkUpdate reads the version-file and package addresses from the
 * server config. It fetches the server's number through getServerVersionCode and compares it with
 * the installed versionCode from getVersionCode. Only a strictly greater server number posts
 * showUpdateDialog to the main looper through m_oHandler. A missing address, a failed download or
 * a failed parse is logged or ignored, and the check ends without any prompt.
 */
package com.calbedor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.manage.ServerConfigInfoHelper;

import java.io.File;

/**
 * 版本更新：cs.xml 的 updateurl 为一个文本文件，内容是服务器上最新版本的 versionCode，
 * 比安装的版本新时提示下载 cs.xml 中 apkurl 指向的安装包
 */
public class UpdateManager {

	private Context m_oContext;

	/**
	 * Bound to the main looper, so the dialog is built on the UI thread even though the check
	 * itself runs on a worker thread.
	 */
	private Handler m_oHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context _context) {
		m_oContext = _context;
	}

	/**
	 * 在后台检查更新，有新版本时弹出提示
	 * @param _mode 检查方式，1为启动时自动检查：已是最新或无法检查时不提示
	 */
	public void checkUpdate(int _mode) {
		new Thread() {
			public void run() {
				final String sApkUrl;
				try {
					String sUpdateUrl = ServerConfigInfoHelper.getConfigInfo(m_oContext, AppConstants.UPDATEURL);
					sApkUrl = ServerConfigInfoHelper.getConfigInfo(m_oContext, AppConstants.APKURL);
					// With either address missing there is nothing to compare or nothing to offer,
					// so the check stops quietly.
					if (StringHelper.isEmpty(sUpdateUrl) || StringHelper.isEmpty(sApkUrl)) {
						return;
					}
					// Equal numbers count as up to date: server 12 with installed 12 returns here,
					// while server 13 with installed 12 goes on to the dialog.
					if (getServerVersionCode(sUpdateUrl) <= getVersionCode()) {
						return;
					}
				} catch (Exception e) {
					CMyLog.e("UpdateManager", e.getMessage());
					return;
				}
				// sApkUrl is final and fully assigned on every path that reaches this point, which
				// lets the posted Runnable capture it.
				m_oHandler.post(new Runnable() {
					public void run() {
						showUpdateDialog(sApkUrl);
					}
				});
			}
		}.start();
	}

	/**
	 * 下载版本文件，读出服务器上的版本号
	 */
	private int getServerVersionCode(String _updateUrl) throws Exception {
		// The downloaded file is removed in finally, so it is gone even when parsing fails. A body
		// of " 13" followed by a newline parses to 13 after trim, while non-numeric text throws
		// NumberFormatException up to checkUpdate.
		String sLocalFile = FilePathHelper.getTempFileDir() + File.separator + "version.txt";
		try {
			HttpClient.post(_updateUrl, sLocalFile);
			return Integer.parseInt(FileHelper.readFile(sLocalFile, "utf-8").trim());
		} finally {
			FileHelper.deleteFile(sLocalFile);
		}
	}

	/**
	 * 已安装的版本号
	 */
	private int getVersionCode() throws Exception {
		return m_oContext.getPackageManager().getPackageInfo(m_oContext.getPackageName(), 0).versionCode;
	}

	/**
	 * 提示有新版本，确定时用浏览器打开安装包地址
	 */
	private void showUpdateDialog(final String _apkUrl) {
		// A dialog needs a live window, so no prompt appears if the owning Activity began
		// finishing while the check was running.
		if (m_oContext instanceof Activity && ((Activity) m_oContext).isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(m_oContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands the package address to whatever handles ACTION_VIEW for it, such as a
				// browser; this class downloads nothing itself.
				m_oContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_apkUrl)));
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, null);
		builder.create().show();
	}
}
