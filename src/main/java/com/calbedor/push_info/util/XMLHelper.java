package com.calbedor.push_info.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelper {

	/**
	 * child nodes should be either TEXT or CDATA node
	 * 
	 * @param element
	 * @return
	 */
	public static String getElementValue(Element element) {
		String sNodeValue = null;
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.TEXT_NODE) {
				sNodeValue = nl.item(i).getNodeValue();
				break;
			}
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				sNodeValue = nl.item(i).getNodeValue();
				break;
			}
		}
		return sNodeValue;
	}

	/**
	 * 解析xml文本的文档结构时，过滤掉一些数据节点
	 * 
	 * @param oNode
	 * @return
	 */
	public static boolean validate(Node oNode) {
		if (oNode == null)
			return false;
		//Text node
		if (oNode.getNodeType() == Node.TEXT_NODE)
			return false;
		//Comment node
		if (oNode.getNodeType() == Node.COMMENT_NODE)
			return false;
		return true;
	}
}
