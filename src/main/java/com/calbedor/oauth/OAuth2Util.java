/*
 * Holds one shared instance that remembers which weibo, sina or qq, is the current share target,
 * and can obtain an access token. requestAccessToken reads the app key, secret and callback from
 * the server config. It posts them with the client_credentials grant to oauth2/access_token under
 * CMyWeiboHelper.API_URL. It then passes the returned token, lifetime and uid to CMyWeiboHelper.
 */
package com.calbedor.oauth;

import android.content.Context;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.weibo.CMyWeiboHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 微博 OAuth2 授权：记住当前要分享到的微博（sina 或 qq），并用 cs.xml 配置的应用 key、secret、
 * 回调地址向微博接口换取 access token，交给 CMyWeiboHelper 保存。
 */
public class OAuth2Util {
	public static final String WEIBO_SINA = "sina";
	public static final String WEIBO_QQ = "qq";

	/**
	 * Created when the class loads, so getInstance never returns null and all callers share one
	 * current-weibo choice.
	 */
	private static OAuth2Util instance = new OAuth2Util();

	/**
	 * Stays sina until setCurWeibo is called; any string is accepted, not only the two constants.
	 */
	private String m_sCurWeibo = WEIBO_SINA;

	public static OAuth2Util getInstance() {
		return instance;
	}

	public void setCurWeibo(String _weibo) {
		m_sCurWeibo = _weibo;
	}

	public String getCurWeibo() {
		return m_sCurWeibo;
	}

	/**
	 * 换取并保存 access token；应用没有配置或接口拒绝时抛出异常
	 */
	public void requestAccessToken(Context _context) throws Exception {
		String sAppKey = ServerConfigInfoHelper.getConfigInfo(_context, AppConstants.WBAPPKEY);
		// Only the key is checked; the secret and callback are sent as read, even when empty.
		if (StringHelper.isEmpty(sAppKey)) {
			throw new Exception("cs.xml has no " + AppConstants.WBAPPKEY);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", sAppKey);
		params.put("client_secret", ServerConfigInfoHelper.getConfigInfo(_context, AppConstants.WBAPPSECRET));
		params.put("redirect_uri", ServerConfigInfoHelper.getConfigInfo(_context, AppConstants.WBCALLBACK));
		params.put("grant_type", "client_credentials");
		String sResult = HttpClient.post(CMyWeiboHelper.API_URL + "oauth2/access_token", params);
		// getString and getLong throw if a field is missing, so a reply without access_token,
		// expires_in or uid raises an exception and nothing is saved.
		JSONObject json = new JSONObject(sResult);
		CMyWeiboHelper.getInstance(_context).saveToken(json.getString("access_token"),
				json.getLong("expires_in"), json.getString("uid"));
	}
}
