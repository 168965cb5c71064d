/*
 * Keeps the authorisation result in the private "weibo" preferences and builds CMyWeibo clients
 * from it. saveToken turns a lifetime in seconds into an absolute expiry in milliseconds, and
 * tokenIsValidate compares that expiry with the clock. getCMyWeiboInstance combines the configured
 * app key with the token, but only while the token is still valid. Each instance reads the
 * preferences anew, so all instances see the same saved values.
 */
package com.calbedor.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;

/**
 * 微博帐号帮助类：保存授权得到的 token、有效期和用户 id（SharedPreferences "weibo"，
 * 键为 AppConstants.TOKEN/EXPIRE/UID），判断 token 是否有效，并按 cs.xml 的 wbappkey
 * 生成访问微博接口的 CMyWeibo。
 */
public class CMyWeiboHelper {
	/** 微博接口地址 */
	public static final String API_URL = "http://api.weibo.example/";

	private static final String PREFS_NAME = "weibo";
	private static final String TAG = "CMyWeiboHelper";

	private Context m_oContext;

	private CMyWeiboHelper(Context _context) {
		// Holding the application context means no Activity is kept alive through this helper.
		m_oContext = _context.getApplicationContext();
	}

	/**
	 * 取得帮助类；不缓存 Context，每次按传入的 Context 生成
	 */
	public static CMyWeiboHelper getInstance(Context _context) {
		return new CMyWeiboHelper(_context);
	}

	/**
	 * 生成访问微博接口的对象：带应用 key，token 有效时也带上 token。cs.xml 没有配置 wbappkey 时返回 null。
	 */
	public CMyWeibo getCMyWeiboInstance() {
		String sAppKey = null;
		try {
			sAppKey = ServerConfigInfoHelper.getConfigInfo(m_oContext, AppConstants.WBAPPKEY);
		} catch (Exception e) {
			CMyLog.e(TAG, String.valueOf(e));
		}
		if (StringHelper.isEmpty(sAppKey)) {
			return null;
		}
		// An expired or missing token gives a client that sends only the app key.
		return new CMyWeibo(sAppKey, tokenIsValidate() ? getToken() : null);
	}

	/**
	 * 已保存 token 且未过期
	 */
	public boolean tokenIsValidate() {
		SharedPreferences prefs = getPreferences();
		// Both conditions must hold. With no saved expiry the default 0 is always in the past, so
		// a token saved without an expiry never counts as valid.
		return !StringHelper.isEmpty(prefs.getString(AppConstants.TOKEN, null))
				&& prefs.getLong(AppConstants.EXPIRE, 0) > System.currentTimeMillis();
	}

	/**
	 * 保存授权结果
	 * @param _token access token
	 * @param _expiresIn 有效秒数
	 * @param _uid 授权用户 id
	 */
	public void saveToken(String _token, long _expiresIn, String _uid) {
		// For example, _expiresIn 3600 saved at clock time T stores T + 3,600,000 ms. commit
		// writes synchronously, so an immediate tokenIsValidate already sees the new values.
		getPreferences().edit()
				.putString(AppConstants.TOKEN, _token)
				.putLong(AppConstants.EXPIRE, System.currentTimeMillis() + _expiresIn * 1000)
				.putString(AppConstants.UID, _uid)
				.commit();
	}

	public String getToken() {
		return getPreferences().getString(AppConstants.TOKEN, null);
	}

	public String getUid() {
		return getPreferences().getString(AppConstants.UID, null);
	}

	private SharedPreferences getPreferences() {
		return m_oContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
