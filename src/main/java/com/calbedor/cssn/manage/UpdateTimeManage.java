/*
 * Decides whether cached content is stale by comparing timestamp text. getServerUpdateTime fetches
 * server timestamps from small text files: lmt.txt at the site or channel root, clmt.txt for
 * channel files, or name_lmt.txt beside a document. It downloads the file to a temp path, reads it
 * as UTF-8 and deletes it, and returns an empty string on any failure. isNeedUpdate treats empty
 * or differing strings as needing an update, and FirstIfNeedUpdate applies a three-hour rule to a
 * saved time in the shared df format.
 */
package com.calbedor.cssn.manage;

import android.content.Context;

import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * @ClassName: UpdateTimeManage 
 * @Description: 更新时间处理类
 *
 */
public class UpdateTimeManage {

	// 远程服务器版本文件名称
	public static final String UPDATE_TIME_FILE = "lmt.txt";
	
	// 频道流变版本文件名称
	public static final String CHANNEL_UPDATE_TIME_FILE = "clmt.txt";
	
	// 最近更新时间文件路径
	public static final String LAST_UPDATE_TIME_FILE = "lastlmt.txt";
	
	// 时间格式
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";	
	
	// 共用的时间格式化对象
	public static final DateFormat df = new SimpleDateFormat(TIME_FORMAT);
	
		
		// 距上次更新已满3小时则需要更新
		public  static  boolean FirstIfNeedUpdate(String _LastupdateTime){
			Date lastt=null;
			Date nowt=null;
            // The default of 10,000,000 ms is below the 10,800,000 ms threshold, so when either
            // time fails to parse the method returns false.
            long timesubms=10000000;
			try {
				lastt=df.parse(_LastupdateTime);
				// Formatting and reparsing the current time drops milliseconds, matching the
				// second precision of the saved time.
				nowt=df.parse(df.format(new Date()));
				timesubms=nowt.getTime()-lastt.getTime();
			}
			catch(Exception e){
			}
			// 3*60*60*1000 = 10,800,000 ms. A saved time two hours back gives 7,200,000 and
			// returns false, and one four hours back gives 14,400,000 and returns true; a saved
			// time in the future gives a negative difference and false.
			if(timesubms>=3*60*60*1000){
				return true;
			}
			return false;
		}

		
		public static String  getTimeNow(){
			return df.format(new Date());
		}
		
	/**
	 * 
	 * @Title: isNeedUpdate 
	 * @Description: 对比最新版本和本地版本，判断是否需要更新
	 * @param @param _localTime
	 * @param @param _serverTime
	 * @param @return    设定参数 
	 * @return boolean    返回类型
	 * @throws
	 */
	public static boolean isNeedUpdate(String _localTime, String _serverTime){
		
		// The comparison ignores case; equal non-empty strings are the only input that returns
		// false.
		if(StringHelper.isEmpty(_localTime) || StringHelper.isEmpty(_serverTime) || !_localTime.equalsIgnoreCase(_serverTime))
			return true;
		
		return false;
	}
	
	/**
	 * 
	 * @Title: getWebSiteServerUpdateTime 
	 * @Description: 获取服务器端最新更新时间
	 * @param @return    设定参数 
	 * @return String    返回类型
	 * @throws
	 */
	public static String getWebSiteServerUpdateTime(Context _context){
		
		// 获取路径
		String sWCMAddress = SysSettingHelper.getWCMAddress(_context);
		String sFilePath = sWCMAddress + UPDATE_TIME_FILE;
		return getServerUpdateTime(sFilePath);
	}
	
	/**
	 * 获取频道最新修改时间
	 * @param _context
	 * @param _channelId
	 * @return
	 */
	public static String getChannelServerUpdateTime(Context _context, int _channelId){
		
		String sUpdateTime = "";
		ChannelService service = new ChannelService(_context);
		
		// 获取文件路径
		String sChannelPath;
		try {
			sChannelPath = service.getServerChannelPath(_channelId);
		} catch (Exception ex) {
			// A channel path that cannot be resolved gives an empty string, which isNeedUpdate
			// treats as needing an update.
			return sUpdateTime;
		}
		
		sChannelPath = StringHelper.setStrEndWith(sChannelPath, File.separator);
		
		// 获取远程服务器更新时间
		String sFilePath = sChannelPath + UPDATE_TIME_FILE;
		sUpdateTime = getServerUpdateTime(sFilePath);
		
		return sUpdateTime;
	}
	
	/**
	 * 获取频道最新修改时间（仅仅获取频道文件,查询是否更新的业务逻辑）
	 */
	public static String getChannelServerUpdateTime4Channel(Context _context, int _channelId){
		
		String sUpdateTime = "";
		ChannelService service = new ChannelService(_context);
		
		// 获取文件路径
		String sChannelPath;
		try {
			sChannelPath = service.getServerChannelPath(_channelId);
		} catch (Exception ex) {
			return sUpdateTime;
		}
		
		sChannelPath = StringHelper.setStrEndWith(sChannelPath, File.separator);
		
		// 获取远程服务器频道目录中的更新时间文件
		String sFilePath = sChannelPath + CHANNEL_UPDATE_TIME_FILE;
		sUpdateTime = getServerUpdateTime(sFilePath);
		
		return sUpdateTime;
	}
	
	/**
	 * 
	 * @Title: getDocumentServerUploadTime 
	 * @Description: 获取文档服务端更新时间
	 * @param @param _sDocDetailUrl
	 * @param @return    设定参数 
	 * @return String    返回类型
	 * @throws
	 */
	public static String getDocumentServerUploadTime(String _sDocDetailUrl){
		
		// 创建文档in-time文件路径
		String sFilePath = StringHelper.setStrEndWith(FileHelper.extractFilePath(_sDocDetailUrl), "/");
		String sFileName = FileHelper.extractFileName(_sDocDetailUrl, "/");
		String sFileExt = FileHelper.extractFileExt(sFileName);
		// The name is cut before the first "." plus extension, so a name b.html with extension
		// html requests b_lmt.txt in the same folder; if that text is not in the name, indexOf
		// gives -1 and substring throws.
		sFileName = sFileName.substring(0, sFileName.indexOf("." + sFileExt));
		String sServerUpdateTimePath = sFilePath + sFileName + "_lmt.txt";
		
		return getServerUpdateTime(sServerUpdateTimePath);
	}
	
	/**
	 * 
	 * @Title: getServerUpdateTime 
	 * @Description: 获取远程服务器路径上的文件的最新更新时间
	 * @param @param _sServerFilePath
	 * @param @return    设定参数 
	 * @return String    返回类型
	 * @throws
	 */
	public static String getServerUpdateTime(String _sServerFilePath){
		
		String sUpdateTime = "";
		
		// Every call uses the same temp file name, and the finally block deletes it whether or not
		// the read succeeded.
		String sLocalTempFilePath = FilePathHelper.getTempFileDir() + File.separator + UpdateTimeManage.UPDATE_TIME_FILE;
		try{
			// 获取服务器端文件
			HttpClient.post(_sServerFilePath, sLocalTempFilePath);
			if(FileHelper.fileExists(sLocalTempFilePath))
				sUpdateTime = FileHelper.readFile(sLocalTempFilePath, "utf-8");
		}catch(Exception ex){
			
		}finally{
			
			FileHelper.deleteFile(sLocalTempFilePath);
		}
		return sUpdateTime;
	}
	
	/**
	 * 
	 * @Title: getLocalUpdateTime 
	 * @Description: 获取本地更新时间
	 * @param @param _localFilePath
	 * @param @return    设定参数 
	 * @return String    返回类型
	 * @throws
	 */
	public static String getLocalUpdateTime(String _localFilePath){
		
		// A missing file and a read failure both give an empty string.
		if(!FileHelper.fileExists(_localFilePath))
			return "";
		
		String sLocalTime = "";
		
		try{
			sLocalTime = FileHelper.readFile(_localFilePath, "UTF-8");
		}catch(Exception ex){
			
		}
		return sLocalTime;
	}

}
