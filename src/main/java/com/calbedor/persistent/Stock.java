/*
 * Keeps one shared quote that initStock fills from a downloaded quote file and the getters read.
 * The file is decoded as GBK. The text between the first =" and the last quote is split on commas,
 * and chosen fields are copied out by position.
 */
package com.calbedor.persistent;

import com.calbedor.util.FileHelper;

/**
 * 股票行情，解析行情服务器返回的文本(GBK编码)：<br>
 * var hq_str_sh600000="名称,今开,昨收,当前价,最高,最低,买一,卖一,成交量,成交额,...,日期,时间,...";
 */
public class Stock {

	private static Stock instance = new Stock();

	private String name;
	private String today_open;
	private String yesterday_close;
	private String current;
	private String today_max;
	private String today_min;
	private String trade_sum;
	private String trade_money;
	private String date;
	private String time;

	private Stock() {
	}

	public static Stock getInstance() {
		return instance;
	}

	/**
	 * 从下载的行情文件读取数据
	 * @param _localFile 行情文件
	 * @return 文件不存在或格式不对时返回false
	 */
	public synchronized boolean initStock(String _localFile) {
		String[] fields;
		try {
			if (!FileHelper.fileExists(_localFile)) {
				return false;
			}
			String content = FileHelper.readFile(_localFile, "GBK");
			int start = content.indexOf("=\"");
			int end = content.lastIndexOf('"');
			// Also rejects an empty quote such as ="", where the last quote sits right after the
			// opening one.
			if (start < 0 || end <= start + 1) {
				return false;
			}
			// String.split drops trailing empty fields, so a line whose last fields are blank can
			// come up short of 32.
			fields = content.substring(start + 2, end).split(",");
		} catch (Exception e) {
			return false;
		}
		// Fields are assigned only after every check passes, so on false the previous quote stays
		// unchanged.
		if (fields.length < 32) {
			return false;
		}
		name = fields[0];
		today_open = fields[1];
		yesterday_close = fields[2];
		current = fields[3];
		today_max = fields[4];
		today_min = fields[5];
		trade_sum = fields[8];
		trade_money = fields[9];
		// Indexes 6, 7 and 10 to 29 are not stored; date and time come from positions 30 and 31.
		date = fields[30];
		time = fields[31];
		return true;
	}

	public String getName() {
		return name;
	}

	public String getToday_open() {
		return today_open;
	}

	public String getYesterday_close() {
		return yesterday_close;
	}

	public String getCurrent() {
		return current;
	}

	public String getToday_max() {
		return today_max;
	}

	public String getToday_min() {
		return today_min;
	}

	public String getTrade_sum() {
		return trade_sum;
	}

	public String getTrade_money() {
		return trade_money;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}
}
