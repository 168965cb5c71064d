/*
 * Calls three microblog API endpoints through HttpClient and turns the JSON replies into CMyStatus
 * and CMyUser objects. Every request starts from getParams, which adds the app key as source and
 * adds the token only when one was given. The timeline call turns any failure into an empty list,
 * while updateStatus and showUser pass exceptions on to the caller.
 */
package com.calbedor.weibo;

import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微博接口（JSON）：官方帐号的微博列表、发一条微博、查用户。每次请求带应用 key（source），
 * 有 token 时也带 access_token。
 */
public class CMyWeibo {
	private static final String TAG = "CMyWeibo";

	private String m_sAppKey;
	private String m_sToken;

	public CMyWeibo(String _appKey, String _token) {
		m_sAppKey = _appKey;
		m_sToken = _token;
	}

	/**
	 * 官方帐号的微博，新的在前，每页 AppConstants.DOC_PAGE_SIZE 条
	 * @param _page 页码，从 1 开始
	 * @return 该页的微博；请求或解析失败时为空列表
	 */
	public List<CMyStatus> getUserTimeline(int _page) {
		List<CMyStatus> statuses = new ArrayList<CMyStatus>();
		Map<String, String> params = getParams();
		params.put("page", String.valueOf(_page));
		params.put("count", String.valueOf(AppConstants.DOC_PAGE_SIZE));
		try {
			String sResult = HttpClient.post(CMyWeiboHelper.API_URL + "2/statuses/user_timeline.json", params, "GET");
			JSONArray array = new JSONObject(sResult).getJSONArray("statuses");
			// Rows are collected in a separate list and swapped in only after all of them parse.
			// One bad entry therefore leaves the whole page empty rather than partial.
			List<CMyStatus> page = new ArrayList<CMyStatus>();
			for (int i = 0; i < array.length(); i++) {
				page.add(new CMyStatus(array.getJSONObject(i)));
			}
			statuses = page;
		} catch (Exception e) {
			CMyLog.e(TAG, String.valueOf(e));
		}
		return statuses;
	}

	/**
	 * 以授权用户身份发一条微博（需要 token）
	 * @return 发出的微博
	 */
	public CMyStatus updateStatus(String _text) throws Exception {
		Map<String, String> params = getParams();
		params.put("status", _text);
		// Sent with the two-argument post, unlike the reads here, which pass "GET" explicitly.
		String sResult = HttpClient.post(CMyWeiboHelper.API_URL + "2/statuses/update.json", params);
		return new CMyStatus(new JSONObject(sResult));
	}

	/**
	 * 查询用户
	 */
	public CMyUser showUser(String _uid) throws Exception {
		Map<String, String> params = getParams();
		params.put("uid", _uid);
		String sResult = HttpClient.post(CMyWeiboHelper.API_URL + "2/users/show.json", params, "GET");
		return new CMyUser(new JSONObject(sResult));
	}

	/**
	 * A fresh map on every call, so parameters added by one request never carry over into another.
	 */
	private Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", m_sAppKey);
		// A null token means the access_token key is left out entirely, not sent with an empty
		// value.
		if (m_sToken != null) {
			params.put("access_token", m_sToken);
		}
		return params;
	}
}
