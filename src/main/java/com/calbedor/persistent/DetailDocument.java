/*
 * Holds a detail page's property map and its appendix list. getParams hands out the live map, and
 * getPCUrl turns a missing docpuburl into "" so callers need no null check.
 */
package com.calbedor.persistent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档详细信息：参数为详细页 property 节点的子元素(小写名称)，附件为 as 节点的子元素
 */
public class DetailDocument {

	// 文档属性，如 doctitle crtime docsourcename docabstract dochtmlcon wpage
	private Map<String, String> params = new HashMap<String, String>();

	// 附件列表，没有附件时为空列表
	private List<Appendix> appendix = new ArrayList<Appendix>();

	/**
	 * Stores the caller's map itself, not a copy; getTitle and getPCUrl read from it, so it must
	 * not be null.
	 */
	public void setParams(Map _params) {
		params = _params;
	}

	public Map getParams() {
		return params;
	}

	/** 文档标题 */
	public String getTitle() {
		return params.get("doctitle");
	}

	/** 文档在网站上的发布地址(可为相对于详细页目录的地址)，没有时为"" */
	public String getPCUrl() {
		String url = params.get("docpuburl");
		return url == null ? "" : url;
	}

	public List<Appendix> getAppendix() {
		return appendix;
	}

	public void setAppendix(List<Appendix> _appendix) {
		appendix = _appendix;
	}
}
