/*
 * Builds one status from its JSON object. Required fields are read with get, which throws when a
 * field is missing, and picture fields with optString, which falls back to an empty string. A
 * nested retweeted_status object is parsed recursively into another CMyStatus, and isRetweet
 * reports whether one was present.
 */
package com.calbedor.weibo;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 一条微博：id、文字、发布时间、作者、图片（小图、中图、原图，没有时为空串）和被转发的微博
 */
public class CMyStatus {
	/** 接口中 created_at 的格式 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

	private long id;
	private String text;
	private Date createdAt;
	private CMyUser user;
	private String thumbnail_pic;
	private String bmiddle_pic;
	private String original_pic;
	private CMyStatus retweeted_status;

	public CMyStatus(JSONObject _json) throws Exception {
		id = _json.getLong("id");
		text = _json.getString("text");
		// Locale.US keeps parsing independent of the device locale. A created_at value that does
		// not match DATE_FORMAT makes the constructor throw.
		createdAt = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(_json.getString("created_at"));
		user = new CMyUser(_json.getJSONObject("user"));
		thumbnail_pic = _json.optString("thumbnail_pic");
		bmiddle_pic = _json.optString("bmiddle_pic");
		original_pic = _json.optString("original_pic");
		// optJSONObject returns null for an absent or non-object value, which leaves
		// retweeted_status null and isRetweet false.
		JSONObject retweet = _json.optJSONObject("retweeted_status");
		if (retweet != null) {
			// The recursion stops at the first object without a retweeted_status.
			retweeted_status = new CMyStatus(retweet);
		}
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public CMyUser getUser() {
		return user;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public String getBmiddle_pic() {
		return bmiddle_pic;
	}

	public String getOriginal_pic() {
		return original_pic;
	}

	public boolean isRetweet() {
		return retweeted_status != null;
	}

	public CMyStatus getRetweeted_status() {
		return retweeted_status;
	}
}
