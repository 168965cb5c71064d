/*
 * Wraps one channel node's attribute map and reads fields by short lowercase keys. It turns the id
 * into an int and the server address into a directory form. Fixed status, order, parent id and
 * children are plain fields set by the caller.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 栏目：参数为栏目节点的属性(小写)，如 id n t lmt ic url ky st
 */
public class Channel {

	// 栏目属性，键为小写属性名
	private Map<String, String> params = new HashMap<String, String>();

	// 是否为固定栏目(不可退订)
	private boolean regular = false;

	// 在订阅栏目中的顺序
	private int position;

	// 父栏目id，一级栏目为0
	private int parentId = 0;

	// 子栏目
	private List children;

	public void setParams(Map _params) {
		params = _params;
	}

	/** 栏目id，没有或不是数字时为-1 */
	public int getId() {
		try {
			// Integer.parseInt throws on null as well as on non-digits, so both "abc" and a
			// missing id reach the catch and give -1; "12" gives 12.
			return Integer.parseInt(params.get("id"));
		} catch (Exception e) {
			return -1;
		}
	}

	/** 栏目名称 */
	public String getName() {
		return params.get("n");
	}

	/** 列表类型编号 */
	public String getType() {
		return params.get("t");
	}

	/** 最后修改时间 */
	public String getLastModifyTime() {
		return params.get("lmt");
	}

	/** 股票代码(股票栏目的 st 属性)，如 sh600000 */
	public String getSt() {
		return params.get("st");
	}

	/** 图标地址 */
	public String getIcon() {
		return params.get("ic");
	}

	/** 栏目在服务器上的地址，以"/"结尾 */
	public String getServerURL() {
		String url = params.get("url");
		if (url != null && url.length() > 0 && !url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	public boolean isRegular() {
		return regular;
	}

	public void setRegular(boolean _regular) {
		regular = _regular;
	}

	public void setPosition(int _position) {
		position = _position;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int _parentId) {
		parentId = _parentId;
	}

	public List getChildren() {
		return children;
	}

	public void setChildren(List _children) {
		children = _children;
	}
}
