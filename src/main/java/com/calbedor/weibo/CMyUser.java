/*
 * Holds a user's screen name, which is required so a missing one throws, and an optional avatar
 * address that defaults to an empty string.
 */
package com.calbedor.weibo;

import org.json.JSONObject;

/**
 * 微博用户：昵称和头像地址
 */
public class CMyUser {
	private String screenName;
	private String profileImageUrl;

	public CMyUser(JSONObject _json) throws Exception {
		screenName = _json.getString("screen_name");
		profileImageUrl = _json.optString("profile_image_url");
	}

	public String getScreenName() {
		return screenName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}
}
