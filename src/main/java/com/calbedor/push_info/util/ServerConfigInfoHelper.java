/*
 * Keeps server-supplied settings in a static map filled from an XML file in the app's root
 * directory. When the device is online and not set offline, that file is first refreshed from the
 * WCM address. getConfigInfo loads lazily on first use, and both storing and lookup upper-case the
 * names, so lookups ignore case.
 */
package com.calbedor.push_info.util;

import android.content.Context;

import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 操作服务器的属性配置信息
 */
public class ServerConfigInfoHelper {
	public static final String SEARCH_URL_CONFIG_NAME = "searchurl";

	public static String CONFIG_FILENAME = "cs.xml";

	/**
	 * Shared by all callers and never cleared; a reload only adds or overwrites keys.
	 */
	public static Map m_oConfigInfo = new HashMap();

	
	/**
	 * 获取指定的配置信息
	 * @param context
	 * @param sConfigName
	 * @return
	 * @throws Exception
	 */
	public static String getConfigInfo(Context context, String sConfigName)
			throws Exception {
		// An empty map triggers a load, so if the file is missing or has no usable entries, every
		// call retries the download and the parse.
		if (m_oConfigInfo.size() == 0) {
			loadConfigInfo(context);
		}

		return (String) m_oConfigInfo.get(sConfigName
				.toUpperCase());
	}
	/**
	 * 加载所有配置信息
	 * @param context
	 * @throws Exception
	 */
	public static void loadConfigInfo(Context context) throws Exception {

		String sLocalConfigPath = FilePathHelper.getRootFilePath()
				+ File.separator + CONFIG_FILENAME;
		// 判断连接状态，并尝试更新本地属性配置文件
		if(! com.calbedor.cssn.manage.SysSettingHelper.isOffline(context)  &&  Tool.checkNetWork(context)){
			String sWCMAdd = com.calbedor.cssn.manage.SysSettingHelper.getWCMAddress(context);
			String sServerConfigPath = StringHelper.setStrEndWith(sWCMAdd, "/") +CONFIG_FILENAME;
			try {
				// A failed download is ignored and whatever local copy exists is parsed instead.
				HttpClient.post(sServerConfigPath, sLocalConfigPath);
			} catch (Exception e) {
				// 网络状态不好，不能更新本地配置文件
			}
		}

		if (!FileHelper.fileExists(sLocalConfigPath))
			return;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document oDoc = builder.parse(new File(sLocalConfigPath));
		Element root = oDoc.getDocumentElement();
		NodeList configNodes = root.getChildNodes();
		// Only direct children of the root count; e.g. <searchurl>x</searchurl> is stored as
		// SEARCHURL mapped to x, while text, comments and elements without a text or CDATA value
		// are skipped.
		for (int i = 0; i < configNodes.getLength(); i++) {
			Node node = configNodes.item(i);
			if (!XMLHelper.validate(node))
				continue;
			String sConfigName = node.getNodeName();
			String sConfigValue = XMLHelper.getElementValue((Element) node);
			if (StringHelper.isEmpty(sConfigName)
					|| StringHelper.isEmpty(sConfigValue))
				continue;
			m_oConfigInfo.put(sConfigName.toUpperCase(), sConfigValue);
		}
	}
}
