/*
 * Reads and writes app settings in the private SharedPreferences file wcmsettings. The offline and
 * auto-push flags are stored as the strings "1" and "0" and turned into booleans with
 * Integer.parseInt, so each save method must be given a numeric string. getWCMAddress returns a
 * fixed server address ending in the separator, and getPushSleepTime returns the AppConstants
 * value; neither of them reads the file.
 */
package com.calbedor.cssn.manage;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.util.AppConstants;
import com.calbedor.util.StringHelper;

import java.io.File;

/**
 * 
 * @ClassName: SysSettingHelper 
 * @Description: 系统设置帮组类
 *
 */
public class SysSettingHelper {

	// \u79BB\u7EBF\u72B6\u6001
	private static final int OFFLINE_STATUS = 1;
	// \u5728\u7EBF\u72B6\u6001
	private static final int ONLINE_STATUS = 0;
	
	// 保存WCM网站地址
	public static final String WCMADDRESS = "wcmaddress";
	
	// 离线状态
	public static final String OFFLINE = "offline";
	
	// 推送
	public static final String AUTOPUSH = "autopush";
	
	// 推送睡眠时间
	public static final String PUSH_SLEEPTIME = "sleeptime";
	
	// 设置文件名
	public static final String SETTING_FILE_NAME = "wcmsettings";
	
	/**
	 * 
	 * @Title: getWCMAddress 
	 * @Description: 获取WCM网站地址
	 * @param @param _context
	 * @param @return    设定参数 
	 * @return String    返回类型
	 * @throws
	 */
	public static String getWCMAddress(Context _context){
		
		// 在线服务器地址
		String sAdd = "http://wcm-server.example";
		
    	// The address ends in File.separator, so callers such as ServerConfigInfoHelper and
    	// UpdateTimeManage append file names like cs.xml or lmt.txt directly.
    	return StringHelper.setStrEndWith(sAdd, File.separator);
	}
	
	/**
	 * 
	 * @Title: saveWCMAddress 
	 * @Description: 保存WCM网站地址
	 * @param @param _context
	 * @param @param _wcmAddress    设定参数 
	 * @return void    返回类型
	 * @throws
	 */
	public static void saveWCMAddress(Context _context, String _wcmAddress){

		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  settings.edit();
		editor.putString(WCMADDRESS, _wcmAddress);
		// commit writes synchronously and returns whether the write succeeded; the result is not
		// checked here.
		editor.commit();
	}
	
	/**
	 * 
	 * @Title: isOffline 
	 * @Description: 是否离线显示
	 * @param @param _context
	 * @param @return    设定参数 
	 * @return boolean    返回类型
	 * @throws
	 */
	public static boolean isOffline(Context _context){
		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// With nothing saved, the default "0" parses as online; a saved value that is not an
		// integer makes parseInt throw NumberFormatException.
		String sOffLine = settings.getString(OFFLINE, String.valueOf(ONLINE_STATUS));
        return Integer.parseInt(sOffLine) == OFFLINE_STATUS;
	}
	
	/**
	 * 
	 * @Title: saveOffline 
	 * @Description: 保存离线状态，"1"为离线，"0"为在线
	 * @param @param _context
	 * @param @param _offline    设定参数 
	 * @return void    返回类型
	 * @throws
	 */
	public static void saveOffline(Context _context, String _offline){
		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  settings.edit();
		// The value is stored as given; isOffline treats only a string that parses to 1 as
		// offline, so "0" or any other integer means online.
		editor.putString(OFFLINE, _offline);
		editor.commit();
	}
	
	/**
	 * 
	 * @Title: isAutoPush 
	 * @Description: 是否自动推送
	 * @param @param _context
	 * @param @return    设定参数 
	 * @return boolean    返回类型
	 * @throws
	 */
	public static boolean isAutoPush(Context _context){
		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// Auto-push defaults to on: with nothing saved, "1" is read and the method returns true.
		String sAutoPush = settings.getString(AUTOPUSH, "1");
		
		return Integer.parseInt(sAutoPush) == 1;
	}
	
	/**
	 * 
	 * @Title: saveAutoPush 
	 * @Description: 保存是否自动推送
	 * @param @param _context
	 * @param @param _autopush    设定参数 
	 * @return void    返回类型
	 * @throws
	 */
	public static void saveAutoPush(Context _context, String _autopush){
		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  settings.edit();
		// As with saveOffline, only "1" read back means true; other integers mean false, and
		// non-numeric text makes isAutoPush throw.
		editor.putString(AUTOPUSH, _autopush);
		editor.commit();
	}
	
	/**
	 * 
	 * @Title: getPushSleepTime 
	 * @Description: 推送睡眠时间
	 * @param @param _context
	 * @param @return    设定参数 
	 * @return Long    返回类型
	 * @throws
	 */
	public static Long getPushSleepTime(Context _context){
		
		return AppConstants.PUSH_SLEEP_TIME;
	}
	
	/**
	 * 
	 * @Title: setPushSleepTime 
	 * @Description: 设置推送睡眠时间
	 * @param @param _context
	 * @param @param _pushSleepTime    设定参数 
	 * @return void    返回类型
	 * @throws
	 */
	public static void setPushSleepTime(Context _context, Long _pushSleepTime){
		
		SharedPreferences settings = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  settings.edit();
		// putLong takes a primitive long, so the Long is unboxed and a null argument throws
		// NullPointerException.
		editor.putLong(PUSH_SLEEPTIME, _pushSleepTime);
		editor.commit();
	}
}
