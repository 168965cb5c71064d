/*
 * One list entry that can travel in an Intent as a Serializable extra. Its getters read short
 * lowercase keys from a private HashMap. The id is parsed to an int, and a missing ky becomes "".
 */
package com.calbedor.persistent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 文档列表中的一篇文档：参数为列表项的属性(小写)，如 id n ab au rt ic url ky vt st
 */
public class Document implements Serializable {

	private static final long serialVersionUID = 1L;

	// 列表项属性，键为小写属性名
	private HashMap<String, String> params = new HashMap<String, String>();

	// 所属栏目id
	private String channelId;

	public void setParams(Map _params) {
		// Copies into a new HashMap, so later changes to the caller's map do not show here and the
		// field stays a serializable HashMap; a null argument throws.
		params = new HashMap<String, String>(_params);
	}

	public Map getParams() {
		return params;
	}

	/** 文档id，没有或不是数字时为-1 */
	public int getId() {
		// A missing or non-numeric id reaches the catch and gives -1.
		try {
			return Integer.parseInt(params.get("id"));
		} catch (Exception e) {
			return -1;
		}
	}

	/** 标题 */
	public String getTitle() {
		return params.get("n");
	}

	/** 摘要 */
	public String getAbstract() {
		return params.get("ab");
	}

	/** 作者 */
	public String getCrUser() {
		return params.get("au");
	}

	/** 发布时间(yyyy-MM-dd HH:mm:ss)，没有时为null */
	public String getCrTime() {
		return params.get("rt");
	}

	/** 图标地址 */
	public String getIcon() {
		return params.get("ic");
	}

	/** 详细页地址 */
	public String getUrl() {
		return params.get("url");
	}

	/** 链接关键字，没有时为"" */
	public String getKy() {
		String ky = params.get("ky");
		return ky == null ? "" : ky;
	}

	/** 链接地址 */
	public String getSt() {
		return params.get("st");
	}

	/** 视频地址 */
	public String getVt() {
		return params.get("vt");
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String _channelId) {
		channelId = _channelId;
	}
}
