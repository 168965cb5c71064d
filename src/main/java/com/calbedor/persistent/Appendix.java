/*
 * Reads url, type and desc from an appendix node's attribute map. setParams keeps the caller's map
 * itself rather than a copy, so a null map makes the getters throw.
 */
package com.calbedor.persistent;

import java.util.HashMap;
import java.util.Map;

/**
 * 文档附件：参数为附件节点的属性(小写)，url 地址，type 类型("10"附件、"20"图片)，desc 描述
 */
public class Appendix {

	private Map<String, String> params = new HashMap<String, String>();

	public void setParams(Map _params) {
		params = _params;
	}

	public String getURL() {
		return params.get("url");
	}

	public String getType() {
		return params.get("type");
	}

	public String getDesc() {
		return params.get("desc");
	}
}
