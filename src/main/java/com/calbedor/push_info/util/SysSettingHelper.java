/*
 * Reads and writes settings in the private SharedPreferences file wcmsettings, stores flags as
 * numeric strings and commits each write synchronously; the push sleep time is written to the file
 * but read back from AppConstants.
 */
package com.calbedor.push_info.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.util.AppConstants;

/**
 * 系统配置帮助类 保存指定参数的值，并获取指定参数的值
 * 
 */
public class SysSettingHelper {
	/**
	 * Among stored offline values, only 1 means offline and any other number means online.
	 */
	private final static int ONLINE_STATUS = 0;
	private final static int OFFLINE_STATUS = 1;

	public final static String SETTING_FILE_NAME = "wcmsettings";
	
	public final static String WCMADDRESS = "wcmaddress";
	public final static String OFFLINE = "offline";
	public final static String AUTOPUSH = "autopush";
	public final static String PUSH_SLEEPTIME = "sleeptime";
	
	// 获取wcm地址
	public static String getWCMAddress(Context context){
		 SharedPreferences setting = context.getSharedPreferences(
				 SETTING_FILE_NAME, Context.MODE_PRIVATE);		 
		 // Returns an empty string when no address has been saved.
		 return setting.getString(WCMADDRESS, "");
	}
	
	//保存wcm访问地址
	public static void saveWCMAddress(Context context, String wcmAddress){
		SharedPreferences setting = context.getSharedPreferences(
				 SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(WCMADDRESS, wcmAddress);
		editor.commit();		
	}
	
	// 判断网络状态
	public static boolean isOffline(Context context){
		SharedPreferences setting = context.getSharedPreferences(
				SETTING_FILE_NAME, Context.MODE_PRIVATE);
		String sOffline =  setting.getString(OFFLINE,
				String.valueOf(ONLINE_STATUS));
		// A missing key defaults to 0 (online); a saved non-numeric string makes parseInt throw
		// NumberFormatException.
		int offline = Integer.parseInt(sOffline);
		if(offline == OFFLINE_STATUS){
			return true;
		}else{
			return false;
		}
	}
	
	//修改系统网络状态
	public static void saveOffline(Context context, String offline){
		SharedPreferences setting = context.getSharedPreferences(
				 SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Expects "0" or "1" as text, since isOffline parses the stored string as an int.
		editor.putString(OFFLINE, offline);
		editor.commit();		
	}
	
	// 是否自动推送
	public static boolean isAutoPush(Context context){
		SharedPreferences setting = context.getSharedPreferences(
				SETTING_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to 1, so auto push stays on until a different number is saved; a non-numeric
		// value throws on parse.
		String sAutopush = setting.getString(AUTOPUSH,"1");
		int autopush = Integer.parseInt(sAutopush);
		if(autopush == 1){
			return true;
		}else{
			return false;
		}
	}
	
	//修改系统推送状态
	public static void saveAutoPush(Context context, String autopush){
		SharedPreferences setting = context.getSharedPreferences(
				 SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(AUTOPUSH, autopush);
		editor.commit();		
	}
	// 获取推送服务器推送间隔
	public static Long getPushSleepTime(Context context){
		// Returns the AppConstants value regardless of the context or of what setPushSleepTime
		// stored.
		return AppConstants.PUSH_SLEEP_TIME;
	}
	
	// 修改推送服务器推送间隔
	public static void setPushSleepTime(Context context, Long pushSleepTime){
		SharedPreferences setting = context.getSharedPreferences(
				SETTING_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// putLong unboxes the argument, so a null Long throws NullPointerException.
		editor.putLong(PUSH_SLEEPTIME, pushSleepTime);
		editor.commit();
	}	
	
}
