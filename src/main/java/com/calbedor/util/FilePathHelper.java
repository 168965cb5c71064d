/*
 * Builds local paths under a calbedor directory on external storage, with data and temp
 * subdirectories. A downloaded file goes into its channel's directory under the name taken from
 * its address.
 */
package com.calbedor.util;

import android.content.Context;
import android.os.Environment;

import com.calbedor.service.ChannelService;

import java.io.File;

/**
 * 本地文件路径帮助类：项目目录为外部存储上的 calbedor 目录，其中 data 为数据根目录，temp 为临时目录
 */
public class FilePathHelper {

	/** 列表类型配置文件(assets中) */
	public static final String LIST_TYPE_CONFIG = "listtype.xml";

	private static final String PROJECT_DIR = "calbedor";

	/**
	 * 项目目录(不以分隔符结尾)
	 */
	public static String getProjectFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + PROJECT_DIR;
	}

	/**
	 * 数据根目录(不以分隔符结尾)，存放配置、栏目、文档及图片
	 */
	public static String getRootFilePath() {
		return getProjectFilePath() + File.separator + "data";
	}

	/**
	 * 临时文件目录(不以分隔符结尾)
	 */
	public static String getTempFileDir() {
		return getProjectFilePath() + File.separator + "temp";
	}

	/**
	 * 地址对应文件在栏目目录中的本地路径
	 * @param _url 文件地址
	 * @param _channelId 栏目id
	 */
	public static String getLocalPath(String _url, int _channelId, Context _context) {
		String sChannelPath;
		try {
			sChannelPath = new ChannelService(_context).getLocalChannelPath(_channelId);
		} catch (Exception e) {
			// 栏目信息读取失败时用根目录下的栏目目录
			sChannelPath = getRootFilePath() + File.separator + _channelId;
		}
		return sChannelPath + File.separator + FileHelper.extractFileName(_url);
	}
}
