package com.calbedor.listtype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式化日期服务(暂有两种格式，有更多可以再添加)
 * 
 */
public class DataFormatService {

	public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");// 数字格式日期
	
	public static SimpleDateFormat chineseFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日");// 中文格式日期

	/**
	 * @return 日期的毫秒数；文字不以 yyyy-MM-dd 开头（如空串）时为 null
	 */
	public static Long formatDate(String date){
		Date d = null;
		try {
			d = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d == null ? null : d.getTime();
	}
	
	/**返回中文格式的日期数据(xxxx年xx月xx日)
	 * @param date
	 * @param flag 未使用
	 * @return
	 */
	public static String formatDate(Long date,String flag){
		Date d = new Date(date);
		return chineseFormat.format(d);
	}
	
	/**返回中文日期格式数据(xxxx年xx月xx日)
	 * @param date
	 * @return 中文日期；date 为 null 时为空串
	 */
	public static String toChineseFormat(Long date) {
		if (date == null) {
			return "";
		}
		Date d = new Date(date);
		return chineseFormat.format(d);
	}
}
