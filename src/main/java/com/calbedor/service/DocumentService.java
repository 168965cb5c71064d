/*
 * Loads article lists and article details for channels from XML files that are downloaded into
 * local storage and read back with a DOM parser; a push list and search results are parsed the
 * same way. A list or detail download is decided by comparing a locally stored update time
 * (lmt.txt, lastlmt.txt, or a per-document lmt file) with the server's, and a missing local file
 * also triggers a download. Parsed list pages are cached in memory per channel and page. A freshly
 * downloaded page 0 deletes the numbered page files from page 1 upward, along with their cached
 * lists, so those pages are fetched again. Favourites live in two static collections filled from
 * SQLite, and a separate routine prunes files under the root storage folder.
 */
package com.calbedor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.cssn.manage.UpdateTimeManage;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.util.CMyLog;
import com.calbedor.push_info.util.ServerConfigInfoHelper;
import com.calbedor.util.AppConstants;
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
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a Context for preferences, settings, network checks and database access. The page cache is
 * per instance, so a newly constructed service starts with nothing cached, while the favourites
 * collections are static and shared by all instances.
 */
public class DocumentService {

	private static final String TAG = DocumentService.class.getName();

	/**
	 * Name of the SharedPreferences file whose "lpt" entry holds the last push-list server time
	 * seen by isValidate.
	 */
	private static final String PUSH_LIST = "push_list";

	//离线文档命名特征串
	public static final String LOCAL_DOCUMENTS_FILE_PRE = ".documents";
	//服务端文档命名特征串
	public static final String SERVER_DOCUMENTS_FILE_PRE = "documents";

	//本地缓存的文档信息{频道ID    <页ID     <documentInfo>>}
	private Map<Integer,Map<Integer,List<Document>>> m_oDocumentsInfoMap = new HashMap<Integer, Map<Integer,List<Document>>>();

	//当前运行环境
	private Context m_oContext = null;

	private final int OUTTADE_TIME=5*60*1000;
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int; deletaCacheData keeps
	 * files whose age in milliseconds is at most this.
	 */
	private final int CLEARCACHE_TIME=7*24*60*60*1000;//文件超过七天,清除


	/**
	 * Stays null until isValidate finds a listlpt.txt on disk, so queryPushDocuments can only drop
	 * the stored time after such a call.
	 */
	private SharedPreferences pushList;

	/**
	 * 创建DocumentService对象
	 * @param _context
	 */
	public DocumentService(Context _context) {
		m_oContext = _context;
	}

	/**
	 * 查询推送的文档
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("null")
	public List<Document> queryPushDocuments() throws Exception {
		List<Document> docList = new ArrayList<Document>();
		// The push list lives directly in the root storage folder, not in a channel folder, and is
		// never put in the page cache.
		String sLocalFileName = "push_list_doc.xml";
		//本地文档文件路径
		String sDocumentPath = FilePathHelper.getRootFilePath()+File.separator+sLocalFileName;

		boolean bLoadFromServer = false;
		// 离线模式下返回false
		boolean bIsOffline = SysSettingHelper.isOffline(m_oContext);
		// Offline or without a network, no download is tried and only an existing file is parsed.
		if(!bIsOffline && Tool.checkNetWork(m_oContext)){
			//判断推送列表是否有新的更新
			bLoadFromServer = isValidate();
			//校验文件是否存在
			if (!bLoadFromServer && !FileHelper.fileExists(sDocumentPath)) {
				bLoadFromServer = true;
			}
		}
		
		if (bLoadFromServer) {
			// 服务端文档文件路径
			String sServerDocFilePath = ServerConfigInfoHelper.getConfigInfo(m_oContext, "notifylisturl");

			// A failed download keeps any older list, and drops the server time that isValidate
			// stored so that the next call downloads again; the existence check below decides the
			// outcome.
			boolean bLoaded = false;
			try {
				bLoaded = HttpClient.post(sServerDocFilePath, sDocumentPath);
			} catch (Exception e) {
			}
			if (!bLoaded && pushList != null) {
				pushList.edit().remove("lpt").commit();
			}
		}

		// Reached after any download attempt: a file that was never downloaded or never saved is
		// reported as a load failure.
		if(!FileHelper.fileExists(sDocumentPath)){
			throw new Exception("加载数据失败！");
		}

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder= builderFactory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(new File(sDocumentPath));
		Element root =doc.getDocumentElement();
		//获取文章集合
		NodeList docNodes = root.getChildNodes();
		//遍历文章，初始化文章属性
		for(int i = 0 ; i< docNodes.getLength() ; i++){
			Node docNode = docNodes.item(i);
			// Only child nodes accepted by XMLHelper.validate become documents, and transDocument
			// sets no channel id on them.
			if(XMLHelper.validate(docNode)){
				docList.add(transDocument(docNode));
			}
		}
		return docList;
	}

	
	/**
	 * 判断推送是否有新的
	 */
	private boolean isValidate(){
		// Returns true only when a server time could be read and differs from the stored one; a
		// missing config URL or any exception yields false and is logged.
		boolean bUpdate = false;
		try{
			String sLptUrl = ServerConfigInfoHelper.getConfigInfo(m_oContext, "notifylistlpturl");
			if (StringHelper.isEmpty(sLptUrl)) {
				CMyLog.e(TAG, "notify_lpt_url is null");
			} else {
				String sLptLocalPath = StringHelper.setStrEndWith(FilePathHelper.getRootFilePath(), File.separator);
				sLptLocalPath += "listlpt.txt";

				// The result of the download is not checked; the existence test below reads
				// whatever listlpt.txt is on disk, including one left by an earlier call.
				HttpClient.post(sLptUrl, sLptLocalPath);

				//	将本地推送列表的更新时间和加载的一致
				if(FileHelper.fileExists(sLptLocalPath)){
					pushList = m_oContext.getSharedPreferences(PUSH_LIST, Context.MODE_PRIVATE);
					// Defaults to "0" when nothing is stored, so on first use any other server
					// value counts as an update.
					String localLpt = pushList.getString("lpt", "0");
					// Line breaks become spaces and surrounding whitespace is trimmed, so a file
					// holding "abc\n" compares equal to a stored "abc".
					String sServerLpt = FileHelper.readFile(sLptLocalPath, "utf-8").replace('\n', ' ').trim();

					// The new server value is committed before the push list is downloaded;
					// queryPushDocuments drops it again when that download fails.
					if (!localLpt.equals(sServerLpt)) {
						SharedPreferences.Editor editor = pushList.edit();
						editor.putString("lpt", sServerLpt);
						editor.commit();//提交
						bUpdate = true;//有需要更新的
					}
				}
			}
		}catch (Exception e) {
			CMyLog.e(TAG, e.getMessage());
		}
		return bUpdate;
	}

	/**
	 * 查询文章
	 * @param _channel 频道对象
	 * @param _pageIndex 页编号
	 * @return
	 * @throws Exception 
	 */
	public List<Document> queryDocuments(Channel _channel,int _pageIndex) throws Exception{
		int channelId = _channel.getId();

		// For channel 12, page 0 maps to 12.documents.xml and page 2 to 12.documents_2.xml; the
		// server names drop the channel prefix, giving documents.xml and documents_2.xml.
		String sLocalDocFileName = channelId+LOCAL_DOCUMENTS_FILE_PRE+((_pageIndex>0)?"_"+_pageIndex:"")+".xml";
		//本地栏目ID文件夹路径
		String sLocalChannelPath = FilePathHelper.getRootFilePath()+File.separator+channelId;
		//本地文档文件路径
		String sLocalDocFileUrl = sLocalChannelPath+File.separator+sLocalDocFileName;
		//本地栏目ID最近更新时间URL
		String sLocalUpdateFileUrl = sLocalChannelPath+File.separator+"lmt.txt";
		//服务端文档文件路径
		String sServerDocFileName =  SERVER_DOCUMENTS_FILE_PRE+((_pageIndex>0)?"_"+_pageIndex:"")+".xml";
		String sServerChannelPath = _channel.getServerURL();
		// The file name is appended without adding a separator, so the channel's server URL must
		// already end with one.
		String sServerDocFileUrl = sServerChannelPath+sServerDocFileName;
		//服务端栏目ID最近更新时间URL
		String sServerUpdateFileUrl = sServerChannelPath+"lmt.txt";

		boolean isNeedDownload = false;

		//第一次请求时，判断文档是否需要更新
		if(_pageIndex==0){//第一页获取  lastlmt.txt
			// Only page 0 checks for updates, in two steps. lastlmt.txt holds the device time of
			// the last download and is tested by FirstIfNeedUpdate; only if that passes is the
			// server's lmt.txt fetched and compared with the local one.
			String sLastUpdateTime=UpdateTimeManage.getLocalUpdateTime(sLocalChannelPath+File.separator+"lastlmt.txt");
			if(UpdateTimeManage.FirstIfNeedUpdate(sLastUpdateTime)){//有更新
				isNeedDownload=isServerUpdated(sLocalUpdateFileUrl, sServerUpdateFileUrl);
			}
		}

		// With no update pending, a page cached in memory is returned without touching the disk;
		// this method fills no page lists, so hits come only from pages stored by the int-based
		// queryDocuments.
		if(!isNeedDownload){
			//加载本地缓存
			List<Document> docs = getDocsFromCache(channelId,_pageIndex);
			if(docs !=null){
				return docs;
			}
			//如果服务端内容没更新，且本地缓存没有该pageIndex对应的数据
			if(!FileHelper.fileExists(sLocalDocFileUrl)){
				// No online check guards this: a missing file triggers a download attempt even
				// when offline.
				isNeedDownload = true;
			}
		}

		if(isNeedDownload){
			//服务端内容有更新，获取服务端内容
			Log.i(TAG, "sServerDocFileUrl = " + sServerDocFileUrl);
			// Exceptions from postRequest propagate to the caller here; a false result leaves lmt.txt
			// and lastlmt.txt untouched.
			boolean bResult = HttpClient.postRequest(sServerDocFileUrl, sLocalDocFileUrl,0);

			//更新栏目ID最近更新时间(lmt.txt 和lastlmt.txt)

			if(bResult && _pageIndex==0){//第一页
				// The server time is fetched again after the download. It is written even when the
				// check above was skipped because lastlmt.txt said no update was due and only a
				// missing file caused the download.
				String sServerUpdateTime = UpdateTimeManage.getServerUpdateTime(sServerUpdateFileUrl);//服务器时间
				FileHelper.writeFile(sLocalChannelPath+File.separator+"lmt.txt", sServerUpdateTime, "utf-8");

				String sThisUpdatetime=UpdateTimeManage.getTimeNow();//手机时间在入本地缓存文件中
				FileHelper.writeFile(sLocalChannelPath+File.separator+"lastlmt.txt", sThisUpdatetime, "utf-8");

				// 删除缓存数据
				clearDocumentDatas(sLocalChannelPath, channelId);
			}

		}

		Log.i(TAG, "sLocalDocFileUrl = " + sLocalDocFileUrl);
		// This also covers a failed download when no earlier file exists.
		if(!FileHelper.fileExists(sLocalDocFileUrl)){
			throw new Exception("加载数据失败！    id:"+channelId);
		}

		//如果文章信息未加载过，则新建map
		if( !m_oDocumentsInfoMap.containsKey(channelId)  ){
			// Only the channel's empty page map is created here; the parsed list returned below is
			// not stored in it, so repeated calls for the same page parse the file again.
			m_oDocumentsInfoMap.put(channelId, new HashMap<Integer, List<Document>>());
		}

		//解析文档内容获取document对象
		return parserDocumentsFile(sLocalDocFileUrl, channelId);
	}

	/**
	 * 更新频道文档
	 * @param _channel
	 */
	public void refreshDocument(Channel _channel) {
		// Only page 0 is refreshed; all download and write errors are swallowed, and a failed
		// download moves no time stamp.
		int channelId = _channel.getId();
		// Uses the same page-0 file names as queryDocuments, so a refreshed file is what the next
		// page-0 query reads. Unlike queryDocuments, it skips the lastlmt.txt check and always
		// compares the server and local lmt.txt.
		String sLocalDocFileName = channelId+LOCAL_DOCUMENTS_FILE_PRE+".xml";
		//本地栏目ID文件夹路径
		String sLocalChannelPath = FilePathHelper.getRootFilePath()+File.separator+channelId;
		String sLocalDocFileUrl = sLocalChannelPath+File.separator+sLocalDocFileName;
		String sLocalUpdateFileUrl = sLocalChannelPath+File.separator+"lmt.txt";

		String sServerDocFileName =  "documents.xml";
		String sServerChannelPath = _channel.getServerURL();
		String sServerDocFileUrl = sServerChannelPath+sServerDocFileName;
		String sServerUpdateFileUrl = sServerChannelPath+"lmt.txt";

		// A newer server time and a missing local file are the two reasons to download.
		boolean isNeedDownload = isServerUpdated(sLocalUpdateFileUrl, sServerUpdateFileUrl);
		if(!FileHelper.fileExists(sLocalDocFileUrl)){
			isNeedDownload = true;
		}

		if(isNeedDownload){
			try {
				if(!HttpClient.post(sServerDocFileUrl, sLocalDocFileUrl)){
					return;
				}
				String sServerUpdateTime = UpdateTimeManage.getServerUpdateTime(sServerUpdateFileUrl);//服务器时间
				FileHelper.writeFile(sLocalChannelPath+File.separator+"lmt.txt", sServerUpdateTime, "utf-8");

				String sThisUpdatetime=UpdateTimeManage.getTimeNow();//手机时间在入本地缓存文件中
				FileHelper.writeFile(sLocalChannelPath+File.separator+"lastlmt.txt", sThisUpdatetime, "utf-8");


				// Deletes page files from 1 upward and their cached lists, so later page requests
				// find no file and download again.
				clearDocumentDatas(sLocalChannelPath, channelId);//删除缓存数据
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}




	/**
	 * 解析文档内容
	 * @param _file 文件名
	 * @param _channelId 频道ID
	 * @return
	 * @throws Exception 
	 */
	private List<Document> parserDocumentsFile(String _file,int _channelId  ) throws Exception{
		List<Document> docs = new ArrayList<Document>();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder= builderFactory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(new File(_file));
		Element root =doc.getDocumentElement();
		//获取文章集合
		NodeList docNodes = root.getChildNodes();
		//遍历文章，初始化文章属性
		for(int i = 0 ; i< docNodes.getLength() ; i++){
			Node docNode = docNodes.item(i);
			if(XMLHelper.validate(docNode)){
				NamedNodeMap attributeNodes = docNode.getAttributes();
				Map<String,String> oParamMap = new HashMap<String, String>();
				for(int j = 0 ; j < attributeNodes.getLength() ; j++){
					Node attrNode = attributeNodes.item(j);
					String sNodeName = attrNode.getNodeName();
					String sNodeValue = attrNode.getNodeValue();
					// Attribute names are lowercased, so <d ID="5" N="x"/> yields {id=5, n=x}; of
					// two attributes differing only in case, the value read later stays.
					oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
				}
				Document document = new Document();
				document.setParams(oParamMap);
				// The int channel id is stored as a string, e.g. 12 becomes "12".
				document.setChannelId(_channelId+"");
				docs.add(document);
			}
		}

		return docs;
	}

	/**
	 * 判断文件是否更新
	 * @param _localUrl
	 * @param _serverUrl
	 * @return
	 */
	private boolean isServerUpdated(String _localUrl,String _serverUrl){
		String sLocalUpdateTime = UpdateTimeManage.getLocalUpdateTime(_localUrl);
		// Both times are read as strings, and the decision is left to
		// UpdateTimeManage.isNeedUpdate; the server time is read from _serverUrl on each call.
		String sServerUpdateTime = UpdateTimeManage.getServerUpdateTime(_serverUrl);
		//本地更新时间在服务端更新时间之前，则表示数据有更新
		return UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
	}

	//收藏的文档
	public static Map<Integer,Document> collectionsMap = new HashMap<Integer, Document>();
	/**
	 * Two views of the same favourites: the map answers isInCollections by id, and the list keeps
	 * load and add order. The three methods that change them update both together.
	 */
	public static List<Document> collectionsList = new ArrayList<Document>();

	/**
	 * 查询本地收藏的数据
	 */
	public void queryDocumentsFromDB(){
		// 再次启动（进程仍在）时从空列表重新加载，否则收藏重复
		collectionsList.clear();
		collectionsMap.clear();
		DatabaseHelper oHelper = new DatabaseHelper(m_oContext);
		SQLiteDatabase oDB = oHelper.getReadableDatabase();
		// Each row becomes a Document whose params map columns to short keys: document_id→id,
		// name→n, abstrcat→ab, author→au, time→rt, icon→ic, url→url. The channel id is set
		// separately as a string.
		Cursor oCursor = oDB.rawQuery("SELECT * FROM collections_tb" ,null);
		while (oCursor.moveToNext()){
			Document doc = new Document();
			Map<String, String> params = new HashMap<String, String>();
			String id = oCursor.getString(oCursor.getColumnIndex("document_id"));
			String name = oCursor.getString(oCursor.getColumnIndex("name"));
			String abs = oCursor.getString(oCursor.getColumnIndex("abstrcat"));
			String author = oCursor.getString(oCursor.getColumnIndex("author"));
			String time = oCursor.getString(oCursor.getColumnIndex("time"));
			String icon = oCursor.getString(oCursor.getColumnIndex("icon"));
			String url = oCursor.getString(oCursor.getColumnIndex("url"));
			String channelId = oCursor.getString(oCursor.getColumnIndex("channel_id"));

			params.put("id",id);
			params.put("n",name);
			params.put("ab",abs);
			params.put("au",author);
			params.put("rt",time);
			params.put("ic",icon);
			params.put("url",url);

			doc.setParams(params);
			doc.setChannelId(channelId);

			collectionsList.add(doc);
			// Integer.valueOf throws NumberFormatException for a null or non-numeric document_id.
			// Rows sharing an id all stay in the list, while the map keeps the last one.
			collectionsMap.put(Integer.valueOf(id),doc);
		}
		oCursor.close();
		// Only the in-memory collections change; this method writes nothing to collections_tb.
		oDB.close();
	}

	/**
	 * 查询本地是否收藏了当前文档,参数docId 为当前文档  id
	 * @return
	 */
	public static boolean isInCollections(int docId){
		// Looks only at the static map, so it reflects what queryDocumentsFromDB loaded plus later
		// collectionDoc and unCollectionDoc calls, not the database directly.
		return collectionsMap.containsKey(docId);
	}

	/**
	 * Nothing is persisted here. A document already present replaces its map entry but is appended
	 * to the list a second time.
	 */
	public static void collectionDoc(Document document){
		collectionsMap.put(document.getId(),document);
		collectionsList.add(document);
	}

	/**
	 * Removes the map key and then only the first list entry with the same id; a document not in
	 * the collections leaves both unchanged.
	 */
	public static void unCollectionDoc(Document document){
		collectionsMap.remove(document.getId());
		for(int i=0;i<collectionsList.size();i++){
			if(collectionsList.get(i).getId()==document.getId()){
				collectionsList.remove(i);
				break;
			}
		}
		Log.d(TAG,"size:"+collectionsList.size());
	}

	/**
	 * 查询文档 从网络和本地数据库（缓存）加载数据
	 * @param _chnlId
	 * @param _pageIndex
	 * @param _dataRequestMode
	 *            0:无论什么情况，都从本地查找，如果本地获取不到数据，再从远程下载 1:内存中有缓存则直接使用，否则同0
	 *            2:第一页时判断数据是否有更新 3:判断数据是否有更新，如果无更新，则返回null
	 * @return
	 */
	public List<Document> queryDocuments(int _chnlId, int _pageIndex,int _dataRequestMode) throws Exception {
		// 如果数据请求模式为直接从缓存加载，那么先去缓存中判断是否有数据，如果有数据则直接返回，
		// 如果没有则进行网络判断
		if (_dataRequestMode == 1) {
			// Mode 1 returns a cached page at once and on a miss continues like mode 0. Other
			// modes never read the cache but still refresh it below.
			List<Document> docList = getDocsFromCache(_chnlId, _pageIndex);
			if (docList != null) {
				return docList;
			}
		}

		String sLocalFileName = _chnlId + DocumentService.LOCAL_DOCUMENTS_FILE_PRE + ((_pageIndex > 0) ? "_" + _pageIndex : "") + ".xml";

		// 获取当前频道的本地路径
		ChannelService channelService = new ChannelService(m_oContext);
		// The local folder comes from ChannelService here, unlike the Channel-based overload,
		// which builds it from the root path and the channel id.
		String sChannelPath = channelService.getLocalChannelPath(_chnlId);
		String sDocumentPath = sChannelPath + File.separator + sLocalFileName;

		boolean bLoadFromServer = false;
		String sServerUpdateTime = "";

		// 离线模式下返回false
		boolean bIsOffline = SysSettingHelper.isOffline(m_oContext);
		// Offline, no update check is made, so mode 3 returns the parsed file instead of null, and
		// a missing file throws below.
		if(!bIsOffline && Tool.checkNetWork(m_oContext)){
			//首次加载数据判断数据是否需要更新，避免重新加载数据
			if (_dataRequestMode == 2 && _pageIndex == 0) {
				// Mode 2 compares only lmt.txt with the channel's server time and skips
				// lastlmt.txt; the server time is kept for writing after a download.
				String sLocalUpdateTime = UpdateTimeManage.getLocalUpdateTime(sChannelPath + File.separator + "lmt.txt");
				sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime(m_oContext, _chnlId);
				bLoadFromServer = UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
			}

			// 首次加载数据判断数据是否需要更新，避免重新加载数据
			if (_dataRequestMode == 3) {
				// Mode 3 returns null in two cases: FirstIfNeedUpdate rejects the lastlmt.txt
				// time, or isNeedUpdate finds no newer server time. Otherwise it downloads, for
				// any page index.
				String sLastUpdateTime = UpdateTimeManage.getLocalUpdateTime(sChannelPath + File.separator + "lastlmt.txt");
				if (!UpdateTimeManage.FirstIfNeedUpdate(sLastUpdateTime)) {
					return null;
				} else {
					String sLocalUpdateTime = UpdateTimeManage.getLocalUpdateTime(sChannelPath + File.separator + "lmt.txt");
					sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime(m_oContext, _chnlId);
					bLoadFromServer = UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
					if (!bLoadFromServer) {
						return null;
					}
				}
			}

			// 校验文件是否存在
			if (!bLoadFromServer && !FileHelper.fileExists(sDocumentPath)) {
				// Modes 0 and 1 reach here with no update flag, so online they download only when
				// the page file is missing.
				bLoadFromServer = true;
			}

		}


		if (bLoadFromServer) {
			// 服务端文档文件名
			String sServerFileName = DocumentService.SERVER_DOCUMENTS_FILE_PRE+((_pageIndex > 0) ? "_" + _pageIndex : "")+ ".xml";
			// The server folder is passed through StringHelper.setStrEndWith with File.separator
			// before the file name is appended, giving for example .../documents_2.xml for page 2.
			String serverChannelPath = StringHelper.setStrEndWith(channelService.getServerChannelPath(_chnlId), File.separator);
			String sServerDocFilePath = serverChannelPath+sServerFileName;

			try {
				boolean bResult = HttpClient.post(sServerDocFilePath, sDocumentPath);
				if (bResult) {
					// The server time is empty unless mode 2 or 3 already fetched it, so it is
					// fetched here only in that case.
					if (StringHelper.isEmpty(sServerUpdateTime)) {
						sServerUpdateTime = UpdateTimeManage.getChannelServerUpdateTime(m_oContext, _chnlId);
					}

					if (_pageIndex == 0) {
						FileHelper.writeFile(sChannelPath + File.separator+ "lmt.txt", sServerUpdateTime, "utf-8");
						String sThisUpdatetime = UpdateTimeManage.getTimeNow();// 手机时间在入本地缓存文件中
						FileHelper.writeFile(sChannelPath + File.separator+ "lastlmt.txt", sThisUpdatetime, "utf-8");

						clearDocumentDatas(sChannelPath, _chnlId);// 删除缓存数据
					}
				}
			} catch (Exception e) {
				// Download and write errors are only printed; the existence check below decides
				// whether the call succeeds.
				e.printStackTrace();
			}
		}

		if (!FileHelper.fileExists(sDocumentPath)) {
			throw new Exception("加载数据失败！");
		}

		// Creates the channel's page map on first use, so the put below always has a target.
		Map<Integer, List<Document>> currChannelMap = m_oDocumentsInfoMap.get(_chnlId);
		if(currChannelMap == null){
			currChannelMap = new HashMap<Integer, List<Document>>();
			m_oDocumentsInfoMap.put(_chnlId, currChannelMap);
		}

		List<Document> docList = new ArrayList<Document>();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(new File(sDocumentPath));
		Element root = doc.getDocumentElement();
		NodeList docNodes = root.getChildNodes();
		for (int i = 0; i < docNodes.getLength(); i++) {
			Node docNode = docNodes.item(i);
			if (XMLHelper.validate(docNode)) {
				docList.add(transDocument(docNode));
			}
		}

		// The parsed page replaces any earlier list for the same page, so the cache matches the
		// file just read.
		currChannelMap.put(_pageIndex, docList);
		return docList;
	}

	/**
	 * 删除指定栏目的文档和缓存数据(本地)
	 * @param _channelPath
	 * @param _chnlId
	 */
	private void clearDocumentDatas(String _channelPath,int _chnlId){

		// Starts at page 1 and stops at the first missing file. With pages 1, 2 and 4 on disk, 1
		// and 2 are deleted, the missing 3 ends the loop, and 4 stays. Page 0 and its cached list
		// are left alone.
		int nPageIndex = 1;
		String sFilePath = _channelPath +  File.separator+ _chnlId + LOCAL_DOCUMENTS_FILE_PRE+"_"+nPageIndex+".xml";
		Map<Integer,List<Document>> currChannelDocMap = m_oDocumentsInfoMap.get(_chnlId);
		while (FileHelper.fileExists(sFilePath)) {
			FileHelper.deleteFile(sFilePath);
			// The channel may not be cached yet, so the map is null-checked while files are still
			// deleted.
			if(currChannelDocMap != null){
				currChannelDocMap.remove(nPageIndex);
			}
			nPageIndex ++;
			sFilePath = _channelPath +  File.separator+ _chnlId + LOCAL_DOCUMENTS_FILE_PRE+"_"+nPageIndex+".xml";
		}
	}


	/**
	 * 查询文档详细内容
	 * @param _channelId 频道ID
	 * @param _docId 文档ID
	 * @param _docUrl 文档URL
	 * @param _bRefresh 是否下载最新的文档
	 * @return
	 * @throws Exception 
	 */
	public DetailDocument getDetailDocument(int _channelId,int _docId,String _docUrl,boolean _bRefresh) throws Exception{
		ChannelService channelService = new ChannelService(m_oContext);
		String sChannelPath = channelService.getLocalChannelPath(_channelId);

		//获取当前文档本地存储路径
		String sDocumentPath = sChannelPath+File.separator+_docId+".xml";
		// The article is stored as <docId>.xml in the channel folder, and its server time as
		// <docId>_lmt.txt beside it, e.g. 42.xml and 42_lmt.txt.
		boolean bLoadFromServer = false;

		//离线模式下不判断数据更新
		if(!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)){
			//本地更新时间文件路径
			String sLocalTimePath = sChannelPath + File.separator + _docId + "_" + "lmt.txt";
			String sServerUpdateTime = "";
			//如果本地不存在或强制刷新，则 bLoadFromServer标识设置为true
			if (!FileHelper.fileExists(sDocumentPath)) {
				bLoadFromServer = true;
			} else {
				//本地存在，则判断本地上次更新时间和服务端的更新时间
				String sLocalUpdateTime = UpdateTimeManage.getLocalUpdateTime(sLocalTimePath);
				sServerUpdateTime = UpdateTimeManage.getDocumentServerUploadTime(_docUrl);
				bLoadFromServer = UpdateTimeManage.isNeedUpdate(sLocalUpdateTime, sServerUpdateTime);
			}
			// _bRefresh forces a download only when online; offline it has no effect and the
			// stored file is used.
			if (_bRefresh) {
				bLoadFromServer = true;
			}

			//获取服务器数据
			if (bLoadFromServer) {
				boolean bResult;
				try {
					// Download errors are swallowed, and the time file is written only after a
					// successful download, so a failed refresh keeps the old time.
					bResult = HttpClient.postRequest(_docUrl, sDocumentPath, 0);

					//更新本地时间戳
					if (bResult) {
						// The server time is fetched above only when the local file exists, so a
						// first download fetches it here.
						if (StringHelper.isEmpty(sServerUpdateTime)) {
							sServerUpdateTime = UpdateTimeManage.getDocumentServerUploadTime(_docUrl);
						}
						FileHelper.writeFile(sLocalTimePath, sServerUpdateTime, "utf-8");
					}
				} catch (Exception e) {
				}
			}
		}

		DetailDocument oDetailDocument = null;
		//如果文档文件不存在，则返回null
		if(!FileHelper.fileExists(sDocumentPath)){
			// A missing file yields null rather than an exception, but parse errors on an existing
			// file still throw.
			return null;
		}else{
			oDetailDocument = new DetailDocument();
		}

		//解析文档文件内容，初始化DetailDocument对象
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
		.newInstance();
		DocumentBuilder builder;
		builder = builderFactory.newDocumentBuilder();
		org.w3c.dom.Document doc= builder.parse(new File(sDocumentPath));
		Element root =doc.getDocumentElement();

		// Basic fields come from the first property element and attachments from the first as
		// element; both are searched for anywhere under the root.
		makeDocBasicInfo(oDetailDocument, root);
		makeDocAppendix(oDetailDocument, root);

		return oDetailDocument;
	}

	/**
	 * 构建文档的基础属性(标题，摘要，图标，URL等信息 )
	 * @param _doc
	 * @param _rootEl
	 */
	private void makeDocBasicInfo(DetailDocument _doc,Element _rootEl){
		// getElementsByTagName searches the whole tree, and only the first match is used. With no
		// property element, item(0) is null and the next line throws NullPointerException.
		Node propertyNode = _rootEl.getElementsByTagName("property").item(0);
		NodeList docInfoNodes = propertyNode.getChildNodes();
		Map<String, String> docParamsInfo = new HashMap<String, String>();
		for(int i = 0 ; i<docInfoNodes.getLength() ; i++){
			Node docInfoNode = docInfoNodes.item(i);
			if(XMLHelper.validate(docInfoNode)){
				String sNodeName = docInfoNode.getNodeName();
				String sNodeValue = XMLHelper.getElementValue((Element)docInfoNode);
				// Each accepted child's text is keyed by its lowercased tag name, so
				// <Title>x</Title> becomes title=x; a repeated tag keeps the last value.
				docParamsInfo.put(sNodeName.toLowerCase(), sNodeValue);
			}
		}
		_doc.setParams(docParamsInfo);
	}

	/**
	 * 构建文档的附件信息
	 * @param _doc
	 * @param _rootEl
	 */
	private void makeDocAppendix(DetailDocument _doc,Element _rootEl){
		NodeList appendixParentNode = _rootEl.getElementsByTagName("as");
		// Without an as element the method returns early, and setAppendix is never called.
		if(appendixParentNode == null || appendixParentNode.getLength() == 0){
			return;
		}

		Node appendixNodesParent = appendixParentNode.item(0);
		//获取附件信息节点集合
		NodeList appendixNodes = appendixNodesParent.getChildNodes();
		List<Appendix> appendixList = new ArrayList<Appendix>();
		for (int i = 0; i < appendixNodes.getLength(); i++) {
			Node appendixNode = appendixNodes.item(i);
			if(XMLHelper.validate(appendixNode)){
				NamedNodeMap apdInfoNodes = appendixNode.getAttributes();
				Appendix appendix = new Appendix();
				Map<String, String> appendixParam = new HashMap<String, String>();
				for(int j = 0; j< apdInfoNodes.getLength(); j++){
					Node node = apdInfoNodes.item(j);
					if(XMLHelper.validate(node)){
						String sNodeName = node.getNodeName();
						String sNodeValue = node.getNodeValue();
						// Attribute names become lowercased keys; an attachment with no attributes
						// still produces an Appendix with an empty map.
						appendixParam.put(sNodeName.toLowerCase(), sNodeValue);
					}
				}
				appendix.setParams(appendixParam);
				appendixList.add(appendix);
			}
		}

		_doc.setAppendix(appendixList);

	}

	/**
	 * Builds a Document from one node's attributes, keyed by lowercased name. Unlike
	 * parserDocumentsFile it sets no channel id, and it prints each attribute value to standard
	 * output.
	 */
	private Document transDocument(Node _docNode) {
		NamedNodeMap attributeNodes = _docNode.getAttributes();
		System.out.println(" -------------------- ");

		Map<String, String> oParamMap = new HashMap<String, String>();

		for (int j = 0; j < attributeNodes.getLength(); j++) {
			Node attrNode = attributeNodes.item(j);
			String sNodeName = attrNode.getNodeName();
			String sNodeValue = attrNode.getNodeValue();
			System.out.println("nodename = " + sNodeValue);
			oParamMap.put(sNodeName.toLowerCase(), sNodeValue);
		}
		Document document = new Document();
		document.setParams(oParamMap);
		return document;
	}

	/**
	 * 从本地缓存(内存)中查询当前频道是否有数据
	 * @param _channelId
	 * @param _pageIndex
	 * @return
	 */
	private List<Document> getDocsFromCache(int _channelId, int _pageIndex) {
		// Returns null when the channel or the page was never cached; an empty cached list is
		// returned as is and counts as a hit for callers.
		List<Document> retList = null;
		if(! m_oDocumentsInfoMap.containsKey(_channelId)){
			return retList;
		}else {
			Map<Integer, List<Document>> currChannelData = m_oDocumentsInfoMap.get(_channelId);
			retList = currChannelData.get(_pageIndex);
		}
		return retList;
	}

	/**
	 * 获取当前文章列表项图标的在设备上的存储路径
	 * @param _doc
	 * @param _channelId
	 * @return
	 */
	@SuppressWarnings("null")
	public String getDocIconPath(Document _doc,int _channelId) throws Exception{
		// An empty icon gives an empty string. Otherwise the path is the channel folder plus the
		// file name from the icon URL; it is returned even when the download is skipped or fails,
		// so callers must check that the file exists.
		String sIcon = _doc.getIcon();

		String sLocalIconPath = "";
		if(StringHelper.isEmpty(sIcon)){
			//图标为空时返回空字符串
		}else{
			String sFileName = FileHelper.extractFileName(sIcon);
			ChannelService channelService = new ChannelService(m_oContext);
			String sChannelPath = channelService.getLocalChannelPath(_channelId);
			sLocalIconPath = sChannelPath + File.separator + sFileName;
			// Downloads only when the file is missing and the device is online; an existing file
			// is reused without any update check.
			if(!FileHelper.fileExists(sLocalIconPath) && !SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)){
				try {
					HttpClient.post(sIcon, sLocalIconPath);
				} catch (Exception e) {
				}
			}
		}
		return sLocalIconPath;
	}

	/**
	 * 获取指定document的前一篇文章（根据id判断，只判断上下限，不跨频道）
	 * @param _docId
	 * @param _channelId
	 * @return
	 * @throws Exception 
	 */
	public Document getPreDoc(int _docId,int _channelId) throws Exception{
		// This returns null for the channel's first document; otherwise pages are read with a
		// growing index until the document is found or queryDocuments throws.
		int pageIndex = 0;
		// Pages are read with mode 1, so cached pages are reused. Example: with page 0 ids [9, 8,
		// 7] and page 1 [6, 5], the result for 8 is 9; 6 sits at index 0 of page 1, so its result
		// is the last entry of page 0, which is 7.
		boolean bFindTargetDoc = false;
		Document oPreDoc = null;

		//查询当前文档的前一篇文档时，根据pageIndex 等于0遍历相应的文档，如果没有查找到目标文档，则在pageIndex +1 的频道遍历文档。
		while(true){
			List<Document> docList = queryDocuments(_channelId, pageIndex,1);
			for(int i = 0 ; i< docList.size() ; i++){
				Document doc = docList.get(i);
				int nDocId = doc.getId();
				//如果找到当前文档，则，判断当前文档的位置
				if(_docId == nDocId){
					//如果当前文档的前面还有文档，则取前面的一篇文档。否则根据前pageIndex大于0,则取前一页中的最后一篇文章
					if(i != 0){
						oPreDoc = docList.get(i-1);
						bFindTargetDoc = true;
						break;
					}else if(pageIndex != 0){
						List<Document> prePageList = queryDocuments(_channelId, pageIndex-1, 1);
						if(prePageList.size() > 0){
							oPreDoc = prePageList.get(prePageList.size() -1);
							bFindTargetDoc = true;
						}
					}else{
						// The first document of the channel has no previous one.
						bFindTargetDoc = true;
						break;
					}
				}
			}

			if(bFindTargetDoc){
				return oPreDoc;
			}else{
				//遍历下一页 ，继续查找目标文档
				pageIndex ++;
			}
		}
	}

	/**
	 * 获取当前文档的后一篇文档。（根据id判断，只判断上下限，不跨频道）
	 * @param _docId
	 * @param _channelId
	 * @return
	 * @throws Exception 
	 */
	public Document getNextDoc(int _docId,int _channelId) throws Exception{
		// Example with page 0 ids [9, 8, 7] and page 1 [6, 5]: for 8 the result is 7 on the same
		// page. For 7, the last entry, bFinaCurrDoc is set, page 1 is read, and its first entry 6
		// is returned. For 5, page 2 is requested: an empty list gives null, and a page whose file
		// cannot be loaded makes queryDocuments throw.
		int pageIndex = 0;
		boolean bFindTargetDoc = false;
		Document oNextDoc = null;

		boolean bFinaCurrDoc = false;
		while(true){
			List<Document> docList = queryDocuments(_channelId, pageIndex,1);

			//遍历完当前频道的所有文档，没找到目标文档，则表示以当前频道没有后一篇文档，取默认值。
			if(docList.size() == 0){
				break;
			}

			//查找到当前文档，同时本次遍历中还有文档没遍历到，则当前页面的下一个即为后一篇文档
			if(bFinaCurrDoc){
				oNextDoc = docList.get(0);
				break;
			}

			//每次遍历当前文档的后一篇文档要么在当前页已经超出索引，要么在下一页
			for(int i = 0 ; i< docList.size() ; i++){
				Document doc = docList.get(i);
				int nDocId = doc.getId();
				if(_docId == nDocId){
					bFinaCurrDoc = true;
					//如果当前文档后面还有文档，则按照顺序取下一篇文档
					if(i < docList.size()-1){
						oNextDoc = docList.get(i+1);
						bFindTargetDoc = true;
					}
				}
			}
			if(bFindTargetDoc){
				break;
			}else{
				//遍历下一页或下个频道
				pageIndex ++;
			}
		}
		return oNextDoc;
	}

	/**
	 * Absolute path of the root folder, set by clearCacheData before each sweep; deletaCacheData
	 * compares against it so that files lying directly in the root are kept.
	 */
	private String mRootPath="";

	/**
	 * 清除缓存
	 */
	public void clearCacheData(int _nMode) {
		String sFilePath=FilePathHelper.getRootFilePath();
		File fileDir=new File(sFilePath);
		mRootPath=fileDir.getAbsolutePath();
		deletaCacheData( fileDir,_nMode);
	}
	/**
	 * 清除缓存数据
	 * @param _parentFile
	 * @param _nMode 模式  1超过七天的删除 2全部删除
	 */
	private void deletaCacheData(File _parentFile,int _nMode) {
		File[] tempFiles=_parentFile.listFiles();
		if(tempFiles!=null){
			for(int i=0;i<tempFiles.length;i++){
				File tempFile=tempFiles[i];
				if(tempFile.isDirectory()){
					// In any mode other than CLEAR_CACHE_LAST_WEEK_MODE, a subdirectory is handed
					// to FileHelper.deleteDir and then still walked. In that mode, directories are
					// only walked, and only old files are removed.
					if(_nMode!=AppConstants.CLEAR_CACHE_LAST_WEEK_MODE){
						FileHelper.deleteDir(tempFile);//递归清除
					}
					deletaCacheData(tempFile,_nMode);
				}else{
					if(_nMode==AppConstants.CLEAR_CACHE_LAST_WEEK_MODE){
						long lLastModified = tempFile.lastModified();//得到这个文件最后一次修改的时间  return  0L,if the file does not exist;(返回long 型)
						long currentTime=System.currentTimeMillis();
						// Files aged at most 604,800,000 ms are kept. One modified 8 days earlier
						// has an age of 691,200,000 ms and is deleted; one modified 6 days earlier
						// is kept.
						if(currentTime-lLastModified <=CLEARCACHE_TIME){//文件超过七天,清除
							continue;
						}
					}
					// Files in the root folder itself survive every mode; only files inside
					// subfolders are deleted.
					if(!mRootPath.equals(_parentFile.getAbsolutePath())){//该文件不是根目录下的
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Parses a search result file with the same root-children walk as the push list, returning
	 * Documents without a channel id and leaving the page cache untouched. A missing or malformed
	 * file makes the parser throw.
	 */
	public List transSearchDocuments(String _sSearchResultFilePath) throws Exception{
		List docList = new ArrayList();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder= builderFactory.newDocumentBuilder();
		org.w3c.dom.Document doc = builder.parse(new File(_sSearchResultFilePath));
		Element root =doc.getDocumentElement();
		//获取文章集合
		NodeList docNodes = root.getChildNodes();
		//遍历文章，初始化文章属性
		for(int i = 0 ; i< docNodes.getLength() ; i++){
			Node docNode = docNodes.item(i);
			if(XMLHelper.validate(docNode)){
				docList.add(transDocument(docNode));
			}
		}

		return docList;
	}
}
