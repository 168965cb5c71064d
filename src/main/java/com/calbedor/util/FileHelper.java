/*
 * Static helpers that read and write whole files in a given encoding and split slash-separated
 * paths into name, extension and directory. They also delete files or directory trees. Null paths
 * give null, "" or no action, while the read and write methods throw instead.
 */
package com.calbedor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写及文件名处理帮助类，路径和地址均以"/"分隔
 */
public class FileHelper {

	/**
	 * 文件或目录是否存在
	 */
	public static boolean fileExists(String _path) {
		return _path != null && new File(_path).exists();
	}

	/**
	 * 按指定编码把内容写入文件，上级目录不存在时创建
	 */
	public static void writeFile(String _path, String _content, String _encoding) throws Exception {
		File file = new File(_path);
		File parent = file.getParentFile();
		// If the directories cannot be made, the FileOutputStream below throws.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Opens for overwrite, so an existing file is replaced; finally closes the stream even
		// when encoding fails.
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(_content.getBytes(_encoding));
		} finally {
			os.close();
		}
	}

	/**
	 * 按指定编码读出整个文件
	 */
	public static String readFile(String _path, String _encoding) throws Exception {
		InputStream is = new FileInputStream(_path);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len;
			while ((len = is.read(buff)) != -1) {
				baos.write(buff, 0, len);
			}
			// Decoding all collected bytes at once keeps multibyte characters whole when they
			// straddle a 4096-byte read boundary.
			return new String(baos.toByteArray(), _encoding);
		} finally {
			is.close();
		}
	}

	/**
	 * 取最后一个"/"之后的文件名
	 */
	public static String extractFileName(String _path) {
		return extractFileName(_path, "/");
	}

	/**
	 * 取最后一个分隔符之后的文件名
	 */
	public static String extractFileName(String _path, String _separator) {
		if (_path == null) {
			return null;
		}
		// With no separator, lastIndexOf gives -1 and the whole string is returned. "a/b/c.txt"
		// gives "c.txt", and "a/b/" gives "".
		return _path.substring(_path.lastIndexOf(_separator) + 1);
	}

	/**
	 * 取文件扩展名(不含"."），没有时返回""
	 */
	public static String extractFileExt(String _path) {
		String sFileName = extractFileName(_path);
		if (sFileName == null) {
			return "";
		}
		int nIndex = sFileName.lastIndexOf('.');
		// "a.tar.gz" gives "gz"; "v1.2/readme" gives "" because only the name after the last slash
		// is searched.
		return nIndex < 0 ? "" : sFileName.substring(nIndex + 1);
	}

	/**
	 * 取最后一个"/"之前的路径
	 */
	public static String extractFilePath(String _path) {
		if (_path == null) {
			return null;
		}
		int nIndex = _path.lastIndexOf('/');
		// "a/b/c" gives "a/b"; a path without a slash gives "".
		return nIndex < 0 ? "" : _path.substring(0, nIndex);
	}

	/**
	 * 删除文件
	 */
	public static void deleteFile(String _path) {
		if (_path != null) {
			new File(_path).delete();
		}
	}

	/**
	 * 递归删除目录及其中的所有文件
	 */
	public static void deleteDir(File _dir) {
		// Children go first because File.delete fails on a non-empty directory. listFiles is null
		// for a plain file or an unreadable directory, which then gets only the final delete.
		// Failed deletes are ignored.
		File[] files = _dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDir(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		_dir.delete();
	}
}
