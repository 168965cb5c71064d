/*
 * Loads channel definitions from XML files under the root folder, fetched from the server first
 * when the app is online, and from the SQLite table channels_tb, and keeps them in two static
 * collections: a display-order list and an id-keyed map. loadChannelsInfo builds the flat set,
 * with regular channels from channels4sep.xml followed by subscribed channels from the table,
 * which is seeded from configuration on first start. loadChannelInfo and getChildren instead build
 * a channel tree from one channels.xml per level, and path lookups walk parent ids through the
 * map. Stored update times (lmt.txt, clmt.txt) decide whether a file is downloaded again. The
 * table's position column mirrors list indices, kept in step through regularNum and subscribeNum.
 */
package com.calbedor.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.cssn.manage.UpdateTimeManage;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.util.CMyLog;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.push_info.util.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChannelService {
	/**
	 * Name of the tree file; the top-level copy sits in the root folder and each channel's
	 * children file sits in that channel's own folder.
	 */
	public static final String CHANNEL_INFO_FILE_NAME = "channels.xml";	
	public static final String SUBSCRIBE_CHANNEL_FIEL_NAME = "subscribe_channels.xml";
	public static final String DEFAULT_CHANNEL_FILE_NAME = "channels4sep.xml";
	/**
	 * Has no extension because loadALLChannels inserts an optional page suffix before appending
	 * ".xml".
	 */
	public static final String ALL_CHANNEL_FILE_NAME = "allchannels";
	/**
	 * Both collections are static, so every ChannelService instance sees the same channels.
	 * loadChannelInfo replaces them with new objects, and loadChannelsInfo empties them before it
	 * loads again.
	 */
	private static List<Channel> m_oChnlInfoList = new ArrayList<Channel>();
	/**
	 * Starts as a Hashtable, but loadChannelInfo swaps in a HashMap, so code must not rely on the
	 * concrete type.
	 */
	private static Map<Integer, Channel> m_pChnlInfoMap = new Hashtable<Integer,Channel>();
	private Context m_oContext = null;
	/**
	 * Set by loadRegularChannelsInfo; it is the offset of the first subscribed channel in the list
	 * and the base for every stored position.
	 */
	public static int regularNum = 0; //the count of fix channels;
	/**
	 * Incremented on each subscribe and decremented on each unsubscribe, so regularNum +
	 * subscribeNum is the list index a new subscription gets.
	 */
	private static int subscribeNum = 0; //the count of subscribe channels;
	
	/**
	 * The context is used for configuration lookups, shared preferences, the database helper and
	 * network checks; it is never replaced afterwards.
	 */
	public ChannelService(Context _context){
		m_oContext = _context;
	}
	
	/**
	 * 关闭外部实体的解析，防止下载的XML文件引用本地或远程资源
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Features apply only to builders created afterwards, so every caller invokes this before
		// newDocumentBuilder.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			//解析器不支持这些特性时沿用默认设置
		}
	}
	
	/**
	 * 加载本地所有的固定栏目和订阅栏目信息
	 * @throws Exception
	 */
	public void loadChannelsInfo() throws Exception {		
		// 再次启动（进程仍在）时从空列表重新加载，否则栏目重复
		m_oChnlInfoList.clear();
		m_pChnlInfoMap.clear();
		// Regular channels must load first, because the subscribed loader computes positions from
		// the regularNum set here.
		loadRegularChannelsInfo(); //加载配置文件中的固定栏目
		loadSubscribeChannelsInfoDB(); //在数据库中检索订阅栏目
	}
	
	/**
	 * 查询未订阅的栏目，首先查询出所有栏目，然后删除已订阅的栏目
	 * @return
	 * @throws Exception
	 */
	public List<Channel> getUnSubscribeChannels()throws Exception{
		List<Channel> subscribedChannels = new ArrayList<Channel>();
		// Page 0 reads allchannels.xml and may download a newer copy first; an exception from the
		// download propagates to the caller.
		List<Channel> allChannels = loadALLChannels(0);
		// subscribedChannels holds the very objects taken from allChannels, so removeAll can match them by
		// identity. A channel matched more than once is added to subscribedChannels more than once, and
		// removeAll still removes it.
		for (int i = allChannels.size() - 1; i >= 0; i--) {
			Channel channel = allChannels.get(i); 
			for (int j = 0; j < m_oChnlInfoList.size(); j++) {
				Channel subscribeChannel = m_oChnlInfoList.get(j);
				if (channel.getId() == subscribeChannel.getId()) {
					subscribedChannels.add(channel);
				}
			}
		}
		
		// Example: with all channels 1,2,3,4 and a loaded list holding ids 2 and 4, the objects
		// for 2 and 4 are removed and [1,3] is returned.
		allChannels.removeAll(subscribedChannels);
		return allChannels;
	}

	/**
	 * 根据配置加载封面栏目信息
	 * @return
	 */
	public Channel loadCoverChannelsInfo()throws Exception{
		// The setting is treated as a single id and wrapped in a one-element array; when the id is
		// not found, get(0) throws on the empty result.
		String coverChnls = ServerConfigInfoHelper.getConfigInfo(m_oContext, "coverChnlId");
		Channel coverChannel = loadChannels4sepInfo(new String[]{coverChnls}, true).get(0);
		// The cover channel is added to the map only, not to the channel list, so it has no
		// position and is not counted in regularNum.
		m_pChnlInfoMap.put(coverChannel.getId(), coverChannel);
		return coverChannel;
	}
	
	
	/**
	 * 加载频道配置文件中的固定栏目
	 */
	private void loadRegularChannelsInfo()throws Exception{	
		
		// A value such as "3,7,12" becomes the ids 3, 7 and 12; the order in the result follows
		// channels4sep.xml, not this string.
		String[] regularArray = ServerConfigInfoHelper.getConfigInfo(m_oContext, "regularchannels").split(",");
		List<Channel> regularList = loadChannels4sepInfo(regularArray, true);
		if (regularList == null) {
			throw new Exception("固定栏目文件加载失败！");
		}
		regularNum = regularList.size();
		//将默认栏目信息放入HashMap中方便取用。
		putList2Map(regularList);
		m_oChnlInfoList.addAll(regularList);
	}
	
	/**
	 * 从channels4sep.xml中取出指定id的栏目，文件不存在时返回null
	 * @param _channels 栏目id数组
	 * @param _isRegular 是否为固定栏目
	 * @return
	 * @throws Exception
	 */
    private List<Channel> loadChannels4sepInfo(String[]  _channels, boolean _isRegular)throws Exception{
        // Stays null when no local file exists after the download attempt; loadRegularChannelsInfo
        // turns that null into an exception.
        List<Channel> regularChannels = null;
        /****本地的channels4sep.xml文件地址*********/
        String sRootPath = FilePathHelper.getRootFilePath();
        String sChannels4sepFileUrl = sRootPath + File.separator + DEFAULT_CHANNEL_FILE_NAME;
        //===========从网站下载channels4sep.xml文件================
        /****服务器端的channels4sep.xml有关信息*********/
        if(!SysSettingHelper.isOffline(m_oContext)&& Tool.checkNetWork(m_oContext)){
            String sWCMChannelsServerPath = SysSettingHelper.getWCMAddress(m_oContext);       
            String sChannels4sepServerUrl = sWCMChannelsServerPath + DEFAULT_CHANNEL_FILE_NAME;         
            //下载文件到本地
            HttpClient.post(sChannels4sepServerUrl, sChannels4sepFileUrl);
        }
        //================解析channels4sep.xml文件===============        
        if(FileHelper.fileExists(sChannels4sepFileUrl)){
            // The outer loop runs over the file's channels, so matches come out in file order, and
            // an id listed twice adds the same object twice.
            List<Channel> channels4sep = parserChannelsFile(sChannels4sepFileUrl);     
            regularChannels = new ArrayList<Channel>();
            for (Channel channel : channels4sep) {
                for(int i=0;i< _channels.length; i++){
                    String sChannelId = _channels[i];
                    // Blank entries, such as those from a trailing comma, are skipped.
                    if("".equals(sChannelId.trim())){
                        continue;
                    }
                    // The entry is parsed as given, so each non-blank id must be plain digits with
                    // no surrounding spaces, or parseInt throws NumberFormatException.
                    int id = Integer.parseInt(sChannelId);
                    int nCurrentId = channel.getId();
                    // File entries whose id reads as -1 are never matched.
                    if(nCurrentId == -1){
                        continue;
                    }
                    if(id == nCurrentId){
                        // The flag is set on the shared parsed object, so a channel matched by
                        // several ids is flagged once with the last value.
                        channel.setRegular(_isRegular);
                        regularChannels.add(channel);                       
                    }              
                }
            }   
        }
        return regularChannels;
    }

	/**
	 * 加载项目配置文件中的用户订阅的栏目信息
	 */
	private void loadSubscribeChannelsInfoXML()throws Exception{	
		
		// Keeps subscriptions in subscribe_channels.xml instead of the database; the file is
		// written only when it does not yet exist.
		String sRootPath = FilePathHelper.getRootFilePath();
		String sSubscribeChannelFileUrl = sRootPath + File.separator + SUBSCRIBE_CHANNEL_FIEL_NAME; 
		
		List<Channel> subscribeChannels = null;
		if(!FileHelper.fileExists(sSubscribeChannelFileUrl)){
			//没有订阅栏目文件时，加载配置文件中设置的订阅栏目
			String[] defaultArray = ServerConfigInfoHelper.getConfigInfo(m_oContext,"subscribechannels").split(",");
			subscribeChannels = loadChannels4sepInfo(defaultArray, false); //订阅栏目
			
			//写订阅栏目到subscribe_channels.xml
			StringBuffer content = new StringBuffer();
			content.append("<cs>\n");// 此标签一定要加
			for (Channel channel : subscribeChannels) {
				content.append(this.channelXMLElementConstructor(channel));
			}
			content.append("</cs>");
			// Writing the file means later runs take the parse branch and keep the subscriptions
			// that were edited there.
			FileHelper.writeFile(sSubscribeChannelFileUrl, content.toString(), "UTF-8");	
			
		}else{
			//解析文件
			subscribeChannels = parserChannelsFile(sSubscribeChannelFileUrl);
		}
		
		//将订阅栏目信息放入HashMap中方便取用。
		putList2Map(subscribeChannels);
		
		m_oChnlInfoList.addAll(subscribeChannels);
	}
	
	/**
	 * 从数据库中检索订阅栏目
	 * @throws Exception
	 */
	private void loadSubscribeChannelsInfoDB()throws Exception{
		DatabaseHelper dbHelper = new DatabaseHelper(m_oContext);
		// The first-start flag lives in its own preferences file, separate from the database, so
		// clearing either one alone changes which branch runs.
		SharedPreferences preferences = m_oContext.getSharedPreferences("load_subscribe", Context.MODE_PRIVATE);
		boolean isFirst = preferences.getBoolean("is_first_start", true);
		//如果是第一次启动程序加载订阅栏目，那么需要从配置文件中获取栏目信息
		if(isFirst) {
			String defaultChnls = ServerConfigInfoHelper.getConfigInfo(m_oContext, "subscribechannels");
			String[] defaultArray = defaultChnls.split(",");
			// Seeding downloads channels4sep.xml like the regular loader and keeps the configured
			// subscribed ids in file order.
			List<Channel> subscribeChannels = loadChannels4sepInfo(defaultArray, false); //订阅栏目
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			List<Channel> skippedChannels = new ArrayList<Channel>();
			for (int i = 0; i < subscribeChannels.size(); i++) {
				Channel channel = subscribeChannels.get(i);
				int channelId = channel.getId();
				String name = channel.getName();
				String type = channel.getType();
				String lmtTime = channel.getLastModifyTime();
				String iconUrl = channel.getIcon();
				String url = channel.getServerURL();
				//如果栏目类型不在已知的列表类型中，那么不需要添加为订阅栏目
				if(!ListTypeHelper.m_oListType.containsKey(type)) {
					// Skipped channels stay out of the table, the list and the map, but they shift
					// later positions down so indices stay contiguous.
					skippedChannels.add(channel);
				}else {
					ContentValues values = new ContentValues();
					values.put("channel_id", channelId);				
					values.put("name", name);
					values.put("type", type);
					values.put("lmt_time", lmtTime);
					values.put("icon_url", iconUrl);
					values.put("url", url);
					// The position is the channel's index in the channel list (regular channels
					// first, skipped types left out), the index the edit grid reorders by.
					values.put("position", regularNum+i-skippedChannels.size());
					db.insert("channels_tb", null, values);
				}
			}
			// The flag is committed only after the inserts, so a run that throws before this point
			// leaves it true and seeding runs again on the next start.
			db.close();
			//加载完成之后需要设置一个标识，防止下次启动程序继续加载配置文件
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("is_first_start", false);
			editor.commit();
			// removeAll matches by equals; if Channel does not override it, this is identity,
			// which fits because the skipped list holds the same objects.
			subscribeChannels.removeAll(skippedChannels);
			subscribeNum = subscribeChannels.size();
			m_oChnlInfoList.addAll(subscribeChannels);
			//将订阅栏目信息放入HashMap中方便取用。
			putList2Map(subscribeChannels);
		}else {
			//不是第一次加载，则直接从数据库中检索栏目
			List<Channel> subscribeChannels = new ArrayList<Channel>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Ordering by position rebuilds the list in the order last saved, so list indices line
			// up with stored positions after regularNum.
			Cursor cursor = db.rawQuery("SELECT * FROM channels_tb ORDER BY position ASC", null);
			while (cursor.moveToNext()) {
				Channel channel = new Channel();
				Map<String, String> map = new HashMap<String, String>();
				// The keys are the same short attribute names used in the XML files, so setParams
				// reads a table row exactly like a parsed <c> element.
				map.put("id", cursor.getString(cursor.getColumnIndex("channel_id")));
				map.put("n", cursor.getString(cursor.getColumnIndex("name")));
				map.put("t", cursor.getString(cursor.getColumnIndex("type")));
				map.put("lmt", cursor.getString(cursor.getColumnIndex("lmt_time")));
				map.put("ic", cursor.getString(cursor.getColumnIndex("icon_url")));
				map.put("url", cursor.getString(cursor.getColumnIndex("url")));
				
				// The ky and st columns are never written by this class's inserts, so the table
				// must already define them; for rows inserted here they hold null.
				map.put("ky", cursor.getString(cursor.getColumnIndex("ky")));
				map.put("st", cursor.getString(cursor.getColumnIndex("st")));
				channel.setParams(map);
				channel.setRegular(false);
				// The stored position is copied onto the channel as well as setting its place in
				// the list.
				channel.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
				subscribeChannels.add(channel);
			}
			cursor.close();
			db.close();
			subscribeNum = subscribeChannels.size();
			//将订阅栏目信息放入HashMap中方便取用。
			putList2Map(subscribeChannels);
			m_oChnlInfoList.addAll(subscribeChannels);
		}
	}
	
	
	/**
	 * 加载allchannels的XML文件中的所有栏目
	 */
	public List<Channel> loadALLChannels(int _pageIndex) throws Exception{
		
		//================从服务器上下载allchannels.xml===============
		//将服务器上的allchannels.xml下载到本地
		String sRootPath = FilePathHelper.getRootFilePath();
		// Example: page 0 gives root/allchannels.xml and page 2 gives root/allchannels_2.xml.
		String sFilePath = sRootPath + File.separator + ALL_CHANNEL_FILE_NAME + (_pageIndex>0?"_"+_pageIndex:"") + ".xml";
		
		String sServerUpdateTime = "";
		//本地更新时间存放文件地址
		String sLocalTimePath = FilePathHelper.getRootFilePath() + File.separator + "lmt.txt";
		// Offline, or with no network, the existing local file is parsed as is; parserChannelsFile
		// throws when it is absent.
		if(!SysSettingHelper.isOffline(m_oContext)&& Tool.checkNetWork(m_oContext)){
			boolean isNeed2Down = false;
			// A missing file is downloaded without asking the server for its update time.
			if(!FileHelper.fileExists(sFilePath)){
				isNeed2Down = true;
			}else{
				sServerUpdateTime = UpdateTimeManage.getWebSiteServerUpdateTime(m_oContext);
				String sLocalTime = UpdateTimeManage.getLocalUpdateTime(sLocalTimePath);
				isNeed2Down = UpdateTimeManage.isNeedUpdate(sLocalTime, sServerUpdateTime);
			}
			if(isNeed2Down){
			
				String sWCMChannelsFilePath = SysSettingHelper.getWCMAddress(m_oContext);
				String sChannelsURL  = sWCMChannelsFilePath + ALL_CHANNEL_FILE_NAME + (_pageIndex>0?"_"+_pageIndex:"") + ".xml";
				//下载栏目文件到本地			
				boolean bResult = HttpClient.post(sChannelsURL, sFilePath);
				if(!bResult){
					throw new Exception("所有栏目文件下载失败！");
				}
				// lmt.txt is the same file loadChannelInfo uses for channels.xml, so recording a
				// time here can make that method skip its own download.
				FileHelper.writeFile(sLocalTimePath, sServerUpdateTime, "utf-8");
			}
		}
		//==============解析allchannels.xml文件，放到列表中=============
		return parserChannelsFile(sFilePath);
	}
	
	/**
	 * 解析以XML格式的Channel信息，返回Channel列表
	 * @param _file
	 * @return
	 * @throws Exception
	 */
	private List<Channel> parserChannelsFile(String _file)throws Exception{
		// Reads only the root's direct children; nested <cs> lists are not descended into, unlike
		// analyzeChannel.
		List<Channel> channels = new ArrayList<Channel>();		
		//构建读取目录文件使用的DOM解析器
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(factory);
		DocumentBuilder builder = factory.newDocumentBuilder();
		//读取目录文件，并返回根元素的Document节点
		Document doc =  builder.parse(new File(_file));
		Element root = doc.getDocumentElement();
		//获取所有子节点集合
		NodeList channelElementList =  root.getChildNodes();	
		for(int i=0; i<channelElementList.getLength(); i++){
			Node node = channelElementList.item(i);
			// Nodes rejected by XMLHelper.validate, such as whatever it filters out, are skipped
			// and add no channel.
			if(XMLHelper.validate(node)){
				NamedNodeMap attributesMap =  node.getAttributes();
				Map<String, String> oParamMap = new HashMap<String, String>();;
				for(int j=0; j<attributesMap.getLength(); j++){
					Node attrNode = attributesMap.item(j);
					String sNodeName = attrNode.getNodeName();
					String sNodeValue = attrNode.getNodeValue();
					// Names are lowercased so an attribute written as ID or N reaches Channel
					// under the same key as id or n.
					oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
				}
				Channel channel = new Channel();
				channel.setParams(oParamMap);
				channels.add(channel);
			}				
		}
		return channels;
	}
		
	/**
	 * 将订阅栏目存入XML格式中	 
	 * @param _channel 当前订阅栏目
	 */
	public void subscribeChannel2XML(Channel _channel) {
		String sRootPath = FilePathHelper.getRootFilePath();
		String sSubscribeChannelFileUrl = sRootPath + File.separator + SUBSCRIBE_CHANNEL_FIEL_NAME;
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(factory);
			builder = factory.newDocumentBuilder();
			// The subscription file must already exist; if it does not, parse throws and the catch
			// below only prints the trace.
			Document doc = builder.parse(new File(sSubscribeChannelFileUrl));
			//将新的订阅栏目添加到XML文件中
			Element element = doc.createElement("c");
			element.setAttribute("id", String.valueOf(_channel.getId()));
			element.setAttribute("n", _channel.getName());
			element.setAttribute("t", _channel.getType());
			element.setAttribute("lmt", _channel.getLastModifyTime());
			element.setAttribute("ic", _channel.getIcon());
			element.setAttribute("url", _channel.getServerURL());
			Element root = doc.getDocumentElement();
			root.appendChild(element);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			Properties props = transformer.getOutputProperties();
			// Sets the output encoding so the rewritten file keeps UTF-8, matching how
			// loadSubscribeChannelsInfoXML first writes it.
			props.setProperty("encoding", "utf-8");
			transformer.setOutputProperties(props);
			DOMSource domSource = new DOMSource(doc);
			StreamResult sResult = new StreamResult(sSubscribeChannelFileUrl);
			transformer.transform(domSource, sResult);
			//将订阅栏目存入订阅栏目列表中
			_channel.setRegular(false);
			m_oChnlInfoList.add(_channel);
			m_pChnlInfoMap.put(_channel.getId(), _channel);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 将订阅栏目信息存入数据库中
	 * @param _channel
	 */
	public void subscribeChannel2DB(Channel _channel) {
		DatabaseHelper databaseHelper = new DatabaseHelper(m_oContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("channel_id", _channel.getId());				
		values.put("name", _channel.getName());
		values.put("type",  _channel.getType());
		values.put("lmt_time", _channel.getLastModifyTime());
		values.put("icon_url", _channel.getIcon());
		values.put("url", _channel.getServerURL());
		// The new row goes after the regular and subscribed channels, at the index it gets in the
		// channel list: with 2 regular and 4 subscribed, position 6, and subscribeNum becomes 5.
		values.put("position", regularNum + subscribeNum++);
		database.insert("channels_tb", null, values);
		database.close();
		//将订阅栏目存入订阅栏目列表中
		_channel.setRegular(false);
		m_oChnlInfoList.add(_channel);
		m_pChnlInfoMap.put(_channel.getId(), _channel);
	}
	
	/**
	 * 从数据库中删除取消订阅的栏目信息
	 * @param _channelID
	 */
	public void unsubscribeChannelFromDB(int _channelID) {
		DatabaseHelper databaseHelper = new DatabaseHelper(m_oContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// Every row with this id is deleted, but only the first matching list entry is removed.
		// subscribeNum drops by one even when no row matched.
		// 后面的栏目前移一位，位置与栏目列表的下标保持一致
		database.execSQL("UPDATE channels_tb SET position = position - 1 WHERE position > (SELECT position FROM channels_tb WHERE channel_id = ?)", new Object[]{_channelID});
		database.delete("channels_tb", "channel_id = ?", new String[]{_channelID+""});
		database.close();
		//在维护的map中也删除相应数据
		m_pChnlInfoMap.remove(_channelID);
		for (int i = 0; i < m_oChnlInfoList.size(); i++) {
			if (m_oChnlInfoList.get(i).getId() == _channelID) {
				m_oChnlInfoList.remove(i);
				break;
			}
		}
		subscribeNum--;
	}

	/**
	 * 返回栏目列表
	 */
	public List<Channel> getChannelList() {
		// Returns the live static list, so anything a caller adds or removes changes the shared
		// state all instances see.
		return m_oChnlInfoList;
	}
	
	/**
	 * 获取栏目是否在栏目Map中
	 * @param _channelId
	 * @return 栏目是否在栏目Map中
	 */
	public boolean isInChannelMap(int _channelId){
		// The map covers regular, subscribed and cover channels, or, after loadChannelInfo, every
		// channel in the parsed tree.
		return m_pChnlInfoMap.containsKey(_channelId);
	}
		
	/**
	 * 将栏目信息放入HashMap中方便取用
	 */
	private void putList2Map(List<Channel> list){
		for (Channel channel : list) {
			// A later channel with the same id replaces the earlier map entry, while the list
			// keeps both.
			m_pChnlInfoMap.put(channel.getId(), channel);
		}
	}

	/*
	 *构建订阅栏目XML文件的栏目标签后将标签作为字符串返回
	 */
	public String channelXMLElementConstructor(Channel _channel){
		// Example output: <c id="5" n="News" t="list" lmt="..." ic="..." url="..." ></c> followed
		// by a newline; values are inserted as returned by the getters.
		StringBuffer channelXml = new StringBuffer();
		channelXml.append("<c ");
		channelXml.append("id=\""+ _channel.getId() + "\" ");
		channelXml.append("n=\""+ _channel.getName() + "\" ");
		channelXml.append("t=\""+ _channel.getType() + "\" ");
		channelXml.append("lmt=\""+ _channel.getLastModifyTime() + "\" ");
		channelXml.append("ic=\""+ _channel.getIcon() + "\" ");
		channelXml.append("url=\""+ _channel.getServerURL() + "\" ");
		channelXml.append(">");
		channelXml.append("</c>\n");
		return channelXml.toString();
	}
	
	/**
	 * 加载网站栏目信息
	 * @throws Exception
	 */
	public void loadChannelInfo() throws Exception {	

		// Fresh collections are assigned rather than cleared, so references taken earlier through
		// getChannelList keep pointing at the old list.
		m_oChnlInfoList = new ArrayList<Channel>();
		m_pChnlInfoMap = new HashMap<Integer, Channel>();
		//channels.xml存放文件地址
		String sRootPath = FilePathHelper.getRootFilePath();
		String sFilePath = sRootPath + File.separator + CHANNEL_INFO_FILE_NAME;
		//本地的CSS地址
		String sCSSLocal = FilePathHelper.getRootFilePath() + File.separator + "default.css";
		//本地的Js地址
		String sJsLocal = FilePathHelper.getRootFilePath() + File.separator + "default.js";
		//更新CSS还是Js，标记
		boolean bCssNeedsDownload = false;
		boolean bJsNeedsDownload = false;
		//从服务器上得到CSS和JS
		String sWCMChannelsFilePath = SysSettingHelper.getWCMAddress(m_oContext);
		//**************从服务器下载最新的栏目文件
		if(!SysSettingHelper.isOffline(m_oContext)&& Tool.checkNetWork(m_oContext)){
			try {
				long t1= System.currentTimeMillis();				
				//服务器Channel的更新时间
				String sServerUpdateTime = UpdateTimeManage.getWebSiteServerUpdateTime(m_oContext); 
				//本地更新时间存放文件地址
				String sLocalTimePath = FilePathHelper.getRootFilePath() + File.separator + "lmt.txt";
				//比较更新时间，判断是否需要更新channels.xml
				boolean bDownLoadChannels = false;
				String sLocalTime = "";
				// A missing channels.xml is always downloaded; otherwise the local time in lmt.txt
				// is compared with the server's.
				if(!FileHelper.fileExists(sFilePath)){	
					bDownLoadChannels = true;
				}else{
					sLocalTime = UpdateTimeManage.getLocalUpdateTime(sLocalTimePath);
					bDownLoadChannels = UpdateTimeManage.isNeedUpdate(sLocalTime, sServerUpdateTime);
				}
				
				long t2= System.currentTimeMillis();
				CMyLog.i("loadChannelInfo","download lmt.txt for channels.xml:"+(t2-t1)+"ms");
				
				//如果本地的channels.xml与服务器上的不一致，则下载服务器上的
				CMyLog.i("loadChannelInfo", "bDownLoadChannels:" + (bDownLoadChannels?"true":"false"));
				if(bDownLoadChannels){
					//下载栏目文件到本地			
					boolean bResult = HttpClient.post(sWCMChannelsFilePath+CHANNEL_INFO_FILE_NAME, sFilePath);
					// The time is recorded only after a successful download that has a server
					// time, so a failed download is retried on the next load.
					if (bResult && !(StringHelper.isEmpty(sServerUpdateTime))) {
						CMyLog.i("loadChannelInfo","download success");
						FileHelper.writeFile(sLocalTimePath, sServerUpdateTime, "utf-8");
						long t3 =System.currentTimeMillis();
						CMyLog.i("download channels.xml",(t3-t2)+"ms");
					}
					//当channels.xml更新时，CSS和JS同时更新					
					bCssNeedsDownload = true;
					bJsNeedsDownload = true;
				}
				//检测CSS和JS在本地是否存在，不存在时下载。
				if(!FileHelper.fileExists(sCSSLocal)){
					bCssNeedsDownload = true;
				}
				if(!FileHelper.fileExists(sJsLocal)){
					bJsNeedsDownload = true;
				}
				
				//下载css和js
				if(bCssNeedsDownload){
					String sCSSUrl = sWCMChannelsFilePath + File.separator + "images/default.css";
					HttpClient.post(sCSSUrl, sCSSLocal);
				}	
				//下载Js文件，并将{#rootpath}替换成相应的路径。
				if(bJsNeedsDownload){
					String sJsURL = sWCMChannelsFilePath + File.separator + "images/default.js";
					HttpClient.post(sJsURL, sJsLocal);
					//将{#rootpath}替换为本地路径
					String sJsValue = FileHelper.readFile(sJsLocal, "utf-8");
					// The placeholder is replaced with the Android asset base so the script's
					// paths resolve inside the app package.
					sJsValue = sJsValue.replace("{#rootpath}", "file:///android_asset");
					FileHelper.writeFile(sJsLocal, sJsValue, "utf-8");
				}
			} catch (Exception e) {
				//若异常发生之后，要测试channels.xml文件是否存在，不存在则抛出异常，若本地channels.xml存在，则不需要处理异常
				if (!FileHelper.fileExists(sFilePath)) {
					throw new Exception("下载栏目信息失败！", e);
				}
				//CSS和JS下载失败只记录日志，不影响正常显示
				if (!FileHelper.fileExists(sCSSLocal)) {
					CMyLog.e("Download", "下载CSS失败！" + e.getMessage());
				}
				if (!FileHelper.fileExists(sJsLocal)) {
					CMyLog.e("Download", "下载JS失败！" + e.getMessage());
				}
			}
		}

		//*************从本地加载channels.xml，如果文件不存在，或者解析失败抛出异常
		if (!FileHelper.fileExists(sFilePath)) {
			throw new Exception("没有获取到栏目信息文件！");
		} else {
			long t1 = System.currentTimeMillis();
			//获得DOM解析器工厂
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        disableExternalEntities(factory);
	        //获得文档构建器
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        //获取文档的根元素，通过该元素可以遍历所有的栏目
	        Element root = builder.parse(new File(sFilePath)).getDocumentElement();
			// A null parent marks the root level, so top-level channels go into the list and all
			// levels go into the map.
			analyzeChannel(null, root);	
			long t2 = System.currentTimeMillis();
			CMyLog.i("parse channels.xml", (t2-t1)+"ms");
		
		}
	}
	
	/**
	 * 分析子节点
	 * @param parentChannel 父栏目，为null时表示一级栏目
	 * @param _chnlsParentNode 栏目节点的父节点
	 */
	private void analyzeChannel(Channel parentChannel, Node _chnlsParentNode) throws Exception{
		// A null parent means top level; a non-null parent gets a newly built children list,
		// replacing any list it had before.
		final boolean hasParentNode = (parentChannel != null);
		List childChnls = null;
		//有父栏目时需要收集子栏目列表
		if (hasParentNode) {
			childChnls = new ArrayList();
		}
		//获取第一层的所有的节点
		NodeList channelEls = _chnlsParentNode.getChildNodes();
		for(int i=0; i<channelEls.getLength(); i++){
			Node node = channelEls.item(i);
			if(!XMLHelper.validate(node)){
				continue;
			}
			//获取节点的所有属性
			NamedNodeMap attributeNodes =  node.getAttributes();
			Map oParamMap = new HashMap();
			// Stays 0 when the element has no id attribute, so such channels all share map key 0.
			int nChannelId = 0;
			for(int j=0; j<attributeNodes.getLength(); j++){
				Node attrNode = attributeNodes.item(j);
				String sNodeName = attrNode.getNodeName();
				String sNodeValue = attrNode.getNodeValue();
				if("id".equalsIgnoreCase(sNodeName)){
					nChannelId = Integer.parseInt(sNodeValue);
				}
				oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
			}
			
			//创建栏目
			Channel channel = new Channel();
			channel.setParams(oParamMap);
			
			Node csNode=null;
			//获取<c></c>节点下面的子节点列表
			NodeList childList = node.getChildNodes();
			for(int k=0; k<childList.getLength(); k++){
				Node childNode = childList.item(k);
				if(XMLHelper.validate(childNode)){
					// Only the first <cs> child is used; any further <cs> children of the same
					// element are ignored.
					if("cs".equalsIgnoreCase(childNode.getNodeName())){
						csNode = childNode;
						break;
					}
				}						
			}			
			//判断是否有子节点
			if(csNode != null){
				//还有子节点
				analyzeChannel(channel, csNode);
			}
			// Recursion has already run for this channel's own children, so each child's parent is
			// fully built when it is stored.
			if(!hasParentNode){
				//一级栏目的处理
				dealWithFirstLevelChnl(channel);
			}else{
				channel.setParentId(parentChannel.getId());
				childChnls.add(channel);
			}
			// The map key comes from the parsed id attribute, not from channel.getId(), so both
			// must agree for lookups to match.
			m_pChnlInfoMap.put(nChannelId, channel);
		}
		
		//有父栏目时，把子栏目列表填入父栏目中
		if (hasParentNode) {
			// Set even when no valid child nodes were found, which gives the parent an empty list
			// instead of null.
			parentChannel.setChildren(childChnls);
		}
	}
	
	/**
	 * 获取一级栏目列表
	 */
	public List getFirstlevelChannels()throws Exception{
		// Loads only when the list is null, so after loadChannelsInfo this returns the flat
		// regular and subscribed list instead of the tree.
		if(m_oChnlInfoList == null){
			loadChannelInfo();
		}		
		return m_oChnlInfoList;
	}
	
	/**
	 * 根据栏目Id获取本地的路径信息<br>
	 * 如果 栏目id=398,398属于7的子栏目，7属于6的子栏目，则返回: 根目录/6/7/398<br>
	 * @param _channelId 目录id
	 * @return
	 */
	public String getLocalChannelPath(int _channelId)throws Exception{
		if(m_oChnlInfoList == null){
			loadChannelInfo();
		}
		
		String sChannelPath = String.valueOf(_channelId);
		String sRootPath = FilePathHelper.getRootFilePath();
		// Example: for 398 whose parent is 7 and whose grandparent is 6, makeParentChannelPath
		// returns 6/7/398 and the root folder is prefixed.
		return sRootPath + File.separator+makeParentChannelPath(_channelId, sChannelPath);
	}
	
	/**
	 * 返回栏目的服务器地址
	 * @param _channelId 目录id
	 * @return
	 */
	public String getServerChannelPath(int _channelId)throws Exception{
		if(m_oChnlInfoList == null){
			loadChannelInfo();
		}
		// Lookup goes through the map only, so an id that was never loaded gives a null channel
		// here.
		Channel channel = findById(_channelId);
		return  channel.getServerURL();		
	}	
	
	/**
	 * 根据栏目图标地址，从本地文件夹中获取图像，如果本地文件不存在，根据网络状态下载到本地
	 * @param channel 当前栏目
	 * @return 返回本地的路径，栏目没有图标时为空字符串
	 */
	public String getChannelIconPath(Channel channel)throws Exception{
		String sIcon = channel.getIcon();
		String sLocalIconPath = "";
		// A channel without an icon gets an empty string, and no folder lookup or download is
		// attempted.
		if(!StringHelper.isEmpty(sIcon)){
			String sFileName = FileHelper.extractFileName(sIcon);
			String sChannelPath = getLocalChannelPath(channel.getId());
			sLocalIconPath = sChannelPath + File.separator + sFileName;
			try{
				//检测是否网络正常
				if(!SysSettingHelper.isOffline(m_oContext)&& Tool.checkNetWork(m_oContext)){
					if(!FileHelper.fileExists(sLocalIconPath)){
						HttpClient.post(sIcon, sLocalIconPath);
					}
				}
			}catch(Exception e){
				//下载失败时仍返回本地路径
			}
		}
		return sLocalIconPath;
	}
	
	/**
	 * 根据栏目图标地址，获取图像的本地路径
	 * @param channel 当前栏目
	 * @return 返回本地的路径，栏目没有图标时为空字符串
	 */
	public String getLocalChannelIconPath(Channel channel)throws Exception{
		String sIcon = channel.getIcon();
		String sLocalIconPath = "";
		if(!StringHelper.isEmpty(sIcon)){
			String sFileName = FileHelper.extractFileName(sIcon);
			String sChannelPath = getLocalChannelPath(channel.getId());
			sLocalIconPath = sChannelPath + File.separator + sFileName;			
		}
		return sLocalIconPath;
	}
	
	/**
	 * 构造从根目录到当前目录的路径
	 * @param _channelId 当前栏目id
	 * @param _currChanelPath 当前栏目路径
	 */
	private String makeParentChannelPath(int _channelId , String _currChanelPath)throws Exception{
		Channel channel = findById(_channelId);
		int nParentId = -1;
		if (channel != null) {
			nParentId = channel.getParentId();
		}
		
		// Recursion stops at a parent id of 0 or less, or at -1 when the channel is not in the
		// map; for 398 it builds 7/398, then 6/7/398, then stops at 6.
		if(nParentId > 0){			
			_currChanelPath = nParentId + File.separator + _currChanelPath;
			_currChanelPath = makeParentChannelPath(nParentId, _currChanelPath);
		}		
		return _currChanelPath;
	}
	
	
	/**
	 * 从内存的栏目Map中查找栏目
	 * @param _channelId 栏目id
	 * @return 找不到时返回null
	 */
	public Channel findById(int _channelId)throws Exception{				
		// Returns null for an unknown id; the map key is boxed to match the Integer keys.
		return m_pChnlInfoMap.get(new Integer(_channelId));
	}
	
	/**
	 * 获取指定栏目的下级。获取下级之后保存，作为缓存使用。
	 * @param _channelId 父栏目id
	 * @return　下级栏目集合,返回类型Channel
	 */
	public List getChildren(int _channelId)throws Exception{
		List children = null;
		Channel currChannel = findById(_channelId);
		if (currChannel == null) {
			throw new Exception("没有获取到id为【"+_channelId+"】的栏目！");
		}
		CMyLog.i("getChildren", "parent channelid is:" + _channelId+" ,channel name: "+currChannel.getName());
		children = currChannel.getChildren();
		// A non-empty children list acts as a cache, so the download and parse below run only on
		// the first request or after an empty result.
		if(children!=null && children.size()>0){
			CMyLog.i("getChildren", "children size:" + children.size());
		}else{
			
			//根据栏目获取栏目的本地路径
			String sLocalChannelPath = getLocalChannelPath(_channelId);
			// A trailing separator is ensured so the file names below join directly onto the
			// channel folder.
			sLocalChannelPath = StringHelper.setStrEndWith(sLocalChannelPath, File.separator);
			//本地的全路径
			String sFilePath = sLocalChannelPath +  CHANNEL_INFO_FILE_NAME;	
			long t1=System.currentTimeMillis();
			// =====从服务上下载最新的channels.xml文件到本地
			if(!SysSettingHelper.isOffline(m_oContext)&& Tool.checkNetWork(m_oContext)){
				try{
					//此栏目当前服务器更新时间
					String sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime4Channel(m_oContext, _channelId);
					//本地更新时间存放文件地址
					String sLocalTimePath = sLocalChannelPath + "clmt.txt";
					//判断是否需要下载channels.xml,需要则置此标记为true
					boolean bDownLoadChannels = false;
					if(!FileHelper.fileExists(sFilePath)){	
						bDownLoadChannels = true;
					}else{
						String sLocalTime = UpdateTimeManage.getLocalUpdateTime(sLocalTimePath);
						CMyLog.i("ChannelService", "sLocalTime:" + sLocalTime);
						CMyLog.i("ChannelService", "sServerUpdateTime:" + sServerUpdateTime);
						bDownLoadChannels = UpdateTimeManage.isNeedUpdate(sLocalTime, sServerUpdateTime);
					}
					
					//本地channels.xml不存在，或者本地的与服务器的不同，都需要从服务器上下载
					if(bDownLoadChannels){
						
						//根据当前栏目的服务器地址，下载当前栏目对应channels.xml到本地
						String sServerChannelPath = currChannel.getServerURL()+File.separator+CHANNEL_INFO_FILE_NAME;
						CMyLog.i("getChildren", "start download channels.xml,path:"+sFilePath);
						boolean bResult = HttpClient.post(sServerChannelPath, sFilePath);
						if (bResult && !StringHelper.isEmpty(sServerUpdateTime)) {
							//下载完毕之后写更新时间文件
							FileHelper.writeFile(sLocalTimePath, sServerUpdateTime, "utf-8");
						}
					}
				}catch(Exception e){
					if (!FileHelper.fileExists(sFilePath)) {
						throw new Exception("下载栏目信息失败！", e);
					}
				}
			}
			long t2=System.currentTimeMillis();
			CMyLog.i("getChildren", "download channels.xml:"+(t2-t1)+"ms");
			
			//=========从本地加载channels.xml，并解析栏目列表			
			if (!FileHelper.fileExists(sFilePath)) {
				throw new Exception("没有获取到栏目信息文件！");
			} else {
				//构建读取目录文件使用的DOM解析器
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				disableExternalEntities(factory);
				DocumentBuilder builder = factory.newDocumentBuilder();
				//读取目录文件，并返回根元素的Document节点
				Document doc =  builder.parse(new File(sFilePath));
				Element root = doc.getDocumentElement();
				// Parsing with the current channel as parent fills its children list, sets each
				// child's parent id and adds every child to the map.
				analyzeChannel(currChannel, root);
				long t3=System.currentTimeMillis();
				CMyLog.i("getChildren", "parse channels.xml :"+(t3-t2)+"ms");
				List data = currChannel.getChildren();
				CMyLog.i("getChildren", "data size: "+ data.size());
				children =currChannel.getChildren();			
			}
		}
		return children;
	}
	
	/**
	 * 处理一级栏目，将其放置于栏目列表中
	 */
	private void dealWithFirstLevelChnl(Channel _channel)throws Exception{
		// Appends in document order, which gives the list order of top-level channels after
		// loadChannelInfo.
		m_oChnlInfoList.add(_channel);		
	}
	
	/**
	 * 获取栏目的更新时间，目前总是返回null
	 * @param _channelId
	 * @return
	 */
	public String getChannelUpdateTime(int _channelId){
		// Callers get null for every id.
		return null;
	}
}
