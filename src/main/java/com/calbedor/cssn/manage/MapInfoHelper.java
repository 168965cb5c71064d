/*
 * Reads a map.xml file into MapInfo objects. It finds the root child that carries the attribute
 * n="baidu", and each valid child of that node becomes one MapInfo built from its n, p and t
 * attributes. Results go into the static m_oMapInfo list. getMapInfo clears that list, refills it
 * through loadMapInfo and returns the same list object, so a list a caller still holds is emptied
 * and refilled by the next call. loadMapInfo does not clear the list, so calling it directly
 * appends.
 */
package com.calbedor.cssn.manage;

import android.content.Context;

import com.calbedor.persistent.MapInfo;
import com.calbedor.push_info.util.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * @ClassName: MapInfoHelper 
 * @Description: 地图信息资源帮组类
 *
 */
@SuppressWarnings("rawtypes")
public class MapInfoHelper {

	// 地图信息集合
	public static List m_oMapInfo = new ArrayList();
	
	public static List getMapInfo(Context _context, String _filePath) throws Exception {
		
		// 每个地图栏目有自己的map.xml，每次都按所给文件重新读取
		m_oMapInfo.clear();
		loadMapInfo(_context, _filePath);
		
		return m_oMapInfo;
	}	
	
	public static void loadMapInfo(Context _context, String _filePath) throws Exception{
		
		try{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(new File(_filePath));
            Element elRoot = doc.getDocumentElement();
			
            Node baiduMapNode = getBAIDUMapNode(elRoot);
            if(baiduMapNode != null){
  
            	NodeList mapNodeList = baiduMapNode.getChildNodes();
            	for(int i = 0; i < mapNodeList.getLength(); i++){
            		
            		Node mapNode = mapNodeList.item(i);
            		if(XMLHelper.validate(mapNode))
            			analyzeMapNode(mapNode);
            	}
            }
		}catch(Exception ex){
			
			// Any read or parse failure is rethrown as a plain Exception with the original as its
			// cause, so callers see one exception type.
			throw new Exception("\ufffd\ufffd\ufffd\u0635\ufffd\u037c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3!", ex);
		}
	}
	
	/**
	 * 
	 * @Title: getBAIDUMapNode 
	 * @Description: 获取百度地图信息节点Node
	 * @param @param _root
	 * @param @return    设定参数 
	 * @return Node    返回类型
	 * @throws
	 */
	private static Node getBAIDUMapNode(Element _root){
		
		NodeList mapNodeList = _root.getChildNodes();
		for(int i = 0; i < mapNodeList.getLength(); i++){
			
			// 获取资源类型
			Node typenode = mapNodeList.item(i);
			if(!XMLHelper.validate(typenode))
				continue;
			
			NamedNodeMap typeNodeAttributes = typenode.getAttributes();
   			for(int k = 0; k < typeNodeAttributes.getLength(); k++){
   				
   				Node typeAttriNode = typeNodeAttributes.item(k);
   				if(typeAttriNode != null){
   					String sNodeName = typeAttriNode.getNodeName();
   					String sNodeValue = typeAttriNode.getNodeValue();
   					// Name and value are compared ignoring case, and the first matching child
   					// wins; null comes back when none matches, and loadMapInfo then adds nothing.
   					if("n".equalsIgnoreCase(sNodeName) && "baidu".equalsIgnoreCase(sNodeValue))
   						return typenode;
   				}
   			}
		}

		return null;
	}
	
	/**
	 * 
	 * @Title: analyzeMapNode 
	 * @Description: 析地图信息资源
	 * @param @param _mapNode    设定参数 
	 * @return void    返回类型
	 * @throws
	 */
	@SuppressWarnings("unchecked")
	private static void analyzeMapNode(Node _mapNode){
		
		NamedNodeMap attriNodeMaps = _mapNode.getAttributes();
		// Absent attributes stay as empty strings, so a MapInfo is added for every valid child
		// even when it has no attributes.
		String sName = "";
		String sPosition = "";
		String sTitle = "";
		
		for(int j = 0; j < attriNodeMaps.getLength(); j++){
			Node attriNode = attriNodeMaps.item(j);
			if(attriNode != null){
				String sNodeName = attriNode.getNodeName();
				String sNodeValue = attriNode.getNodeValue();
				
				// XML attribute names are case-sensitive but these tests are not, so if both n and
				// N are present, the one read later wins.
				if("n".equalsIgnoreCase(sNodeName))
					sName = sNodeValue;
				if("p".equalsIgnoreCase(sNodeName))
					sPosition = sNodeValue;
				if("t".equalsIgnoreCase(sNodeName))
					sTitle = sNodeValue;
			}
		}
		
		MapInfo mapInfo = new MapInfo();
		mapInfo.setMapName(sName);
		mapInfo.setMapPosition(sPosition);
		mapInfo.setTitle(sTitle);
		m_oMapInfo.add(mapInfo);
	}
}
