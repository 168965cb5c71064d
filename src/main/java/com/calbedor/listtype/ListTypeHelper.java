/*
 * Maps list type numbers to the handler class and activity class named in an XML asset, and
 * creates them on demand. loadListTypeInfo parses the asset once into the static m_oListType map.
 * getListItemHandler and getActivityClass load it lazily while the map is empty, then look up a
 * type by its number string. getListItemHandler falls back to NormalList when no handler class is
 * configured for the type.
 */
package com.calbedor.listtype;

import android.content.Context;

import com.calbedor.util.FilePathHelper;
import com.calbedor.util.StringHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 文档类别显示样式帮助类,从xml中获取 各个显示类型对应的处理类 和 它的 activity
 * */
public class ListTypeHelper {
	public static final String TYPE_CLASS_NAME = "class";
	public static final String TYPE_ACTIVITY_NAME = "activity";
	public static final String TYPE_NUMBER_NAME = "number";
	
	/**
	 * Static and shared: each key is a type's number string, and each value is a map holding its
	 * "activity" and "class" names.
	 */
	public static Map m_oListType = new HashMap();
	public static void loadListTypeInfo(Context _context) throws Exception
	{
		InputStream is = null;
		try{
			is = _context.getResources().getAssets().open(FilePathHelper.LIST_TYPE_CONFIG);
			
			DocumentBuilderFactory builderFac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = builderFac.newDocumentBuilder();
			//解析XML文件
			org.w3c.dom.Document doc = docBuilder.parse(is);
			//获得节点类型
			Element rootEl = doc.getDocumentElement();
			// Only direct children of the root element are read.
			NodeList typeNodes = rootEl.getChildNodes();
			//遍历分析子节点
			Node node;
			int i;
			for(i=0;i<typeNodes.getLength();i++)
			{
				node = typeNodes.item(i);
				// Whitespace text between elements is skipped; any other node is analyzed as a
				// type entry.
				if(node != null && node.getNodeType() != Node.TEXT_NODE)
					analyzeTypeNode(node);
			}
		}catch(Exception ex){
			throw new Exception("",ex);
		}finally{
			// An error while closing the stream is ignored, so it cannot replace an exception
			// already thrown.
			if(is!=null)
				try{is.close();}catch(Exception ex){}
		}
	}
	
	/*
	 * 文档列表view的获取实例
	 * */
	public static BaseListTypeHandler getListItemHandler(Context _context,String _type) throws Exception
	{
		// The config is loaded on the first call, and again on any call made while the map is
		// still empty.
		if(m_oListType == null || m_oListType.size() == 0)
			loadListTypeInfo(_context);
		
		try{
			Map typeInfoMap = (Map)m_oListType.get(_type);
			Class<?> cls;
			// A type with no entry gets a NormalList handler instead of an error.
			if(typeInfoMap == null || typeInfoMap.size()==0)
			{
				cls = NormalList.class;
				BaseListTypeHandler oHandlerObj = (BaseListTypeHandler)cls.newInstance();
				oHandlerObj.setContext(_context);
				return oHandlerObj;
			}
			String sClassName = (String)typeInfoMap.get(TYPE_CLASS_NAME);
			// A configured class must extend BaseListTypeHandler and have a public no-argument
			// constructor; otherwise the cast or instantiation fails and the exception is wrapped.
			cls = !StringHelper.isEmpty(sClassName) ? Class.forName(sClassName):NormalList.class; 
			BaseListTypeHandler oHandlerObj = (BaseListTypeHandler)cls.newInstance();
			oHandlerObj.setContext(_context);
			return oHandlerObj;
		}catch(Exception ex){
			throw new Exception("",ex);
		}
	}
	
	
	/*
	 * 文档列表activity的获取实例
	 * */
	public static Class getActivityClass(Context _context,String _type) throws Exception
	{
		if(m_oListType == null || m_oListType.size() == 0)
			loadListTypeInfo(_context);
		
		try{
			Map typeInfoMap = (Map)m_oListType.get(_type);
			if(typeInfoMap == null || typeInfoMap.size()==0)
			{
				return Class.forName("");
			}
			String sActivityClassName = (String)typeInfoMap.get(TYPE_ACTIVITY_NAME);
			// Returns the class named by the type's activity attribute.
			return !StringHelper.isEmpty(sActivityClassName) ? Class.forName(sActivityClassName):Class.forName("");
		}catch(Exception ex){
			throw new Exception("",ex);
		}
	}
	
	private static void analyzeTypeNode(Node _typeNode)
	{
		NamedNodeMap attriNodes = _typeNode.getAttributes();
		String sNumber="";
		String sClassName="";
		String sActivityValue ="";
		int i = 0;
		// Attribute names are matched without regard to case, and a missing attribute stays an
		// empty string. For example, number="3" class="a.B" stores key "3" with class "a.B" and
		// activity "".
		for(i=0;i<attriNodes.getLength();i++)
		{
			Node attriNode = attriNodes.item(i);
			if(attriNode != null){
				String sNodeName = attriNode.getNodeName();
				String sNodeValue = attriNode.getNodeValue();
				
				if(TYPE_NUMBER_NAME.equalsIgnoreCase(sNodeName))
					sNumber = sNodeValue;
				if(TYPE_CLASS_NAME.equalsIgnoreCase(sNodeName))
					sClassName = sNodeValue;
				if(TYPE_ACTIVITY_NAME.equalsIgnoreCase(sNodeName))
					sActivityValue = sNodeValue;
			}
				
		}
		Map listTypeAttribute = new HashMap();
		listTypeAttribute.put(TYPE_ACTIVITY_NAME,sActivityValue);
		listTypeAttribute.put(TYPE_CLASS_NAME, sClassName);
		// A repeated number replaces the entry stored for the earlier element.
		m_oListType.put(sNumber, listTypeAttribute);
	}
}
