/*
 * Reads user, time and content from a comment node's attribute map. setParams keeps the caller's
 * map itself, so a null map makes the getters throw.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论：参数为评论节点的属性(小写)，user 用户名，time 评论时间，content 评论内容
 */
public class Comment {

	private Map<String, String> params = new HashMap<String, String>();

	public void setParams(Map _params) {
		params = _params;
	}

	public String getUser() {
		return params.get("user");
	}

	public String getTime() {
		return params.get("time");
	}

	public String getContent() {
		return params.get("content");
	}
}
