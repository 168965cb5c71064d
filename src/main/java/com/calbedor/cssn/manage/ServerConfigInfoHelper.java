/*
 * Serves named settings from the server's cs.xml, keyed by upper-cased element name. getConfigInfo
 * loads lazily: loadConfigInfo runs only while m_oConfigInfo is empty. When the app is not offline
 * and a network is available, loadConfigInfo hands HttpClient the server URL and the local path.
 * It then parses whatever local file exists, so an earlier local copy is used when the fetch
 * fails.
 */
package com.calbedor.cssn.manage;

import android.content.Context;

import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.push_info.util.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * @ClassName: ServerConfigInfoHelper 
 * @Description: 处理服务端配置文件版本管理类
 *
 */
public class ServerConfigInfoHelper {

	// 服务端配置文件名称
	public static String CONFIG_FILENAME = "cs.xml";
	
	// 搜索地址对应的配置名称
	public static final String SEARCH_URL_CONFIG_NAME = "searchurl";
	
	// 服务端配置对象查找Map对象
	public static Map m_oConfigInfo = new HashMap();
	
	/***
	 * 获取服务端设置值
	 */
	public static String getConfigInfo(Context _context, String _configName) throws Exception {
		
		if(m_oConfigInfo.size() == 0)
			loadConfigInfo(_context);
		
		// Stored keys and the lookup are both upper-cased, so names match ignoring case; an
		// unknown name gives null.
		return (String)m_oConfigInfo.get(_configName.toUpperCase());
	}
	
	/***
	 * 从服务器或本地获取服务端所有配置信息
	 */
	public static void loadConfigInfo(Context _context) throws Exception{
		
		// 本地配置文件路径
		String sLocalConfigPath = FilePathHelper.getRootFilePath() + File.separator + CONFIG_FILENAME;
		
		if(!SysSettingHelper.isOffline(_context) && Tool.checkNetWork(_context)){
			
			// 连接WCM服务器
			String sWCMAdd = SysSettingHelper.getWCMAddress(_context);
			String sServerConfigPath = sWCMAdd + CONFIG_FILENAME;
			
			try {
				// A failed download is swallowed, and any earlier local file is still parsed
				// below.
				HttpClient.post(sServerConfigPath, sLocalConfigPath);
			} catch (Exception ex) {}
		}
		if(FileHelper.fileExists(sLocalConfigPath)){
			
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(new File(sLocalConfigPath));
			Element elRoot = doc.getDocumentElement();
			
			NodeList nodeList = elRoot.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++){
				
				Node node = nodeList.item(i);
				if(XMLHelper.validate(node)){
					
					String sConfigName = node.getNodeName();
					String sConfigValue = XMLHelper.getElementValue((Element)node);
					// Entries with an empty name or value are skipped; if none survive, the map
					// stays empty and the next getConfigInfo call loads again.
					if(!StringHelper.isEmpty(sConfigName) && !StringHelper.isEmpty(sConfigValue))
						m_oConfigInfo.put(sConfigName.toUpperCase(), sConfigValue);
				}
			}
		}
	}
}
