/*
 * Fetches content over HTTP with HttpURLConnection. One path downloads a URL into a file: it
 * buffers the whole body in memory, decodes it from gzip when needed, and retries once on failure.
 * The other paths send form-encoded parameters and return the response body decoded as UTF-8.
 * Parameters are joined into a name=value&... string by makePostParam before any connection is
 * opened. Each call opens and disconnects its own connection, so calls share no state, and non-200
 * responses or I/O failures surface as exceptions.
 */
package com.calbedor.push_info.util;

import android.util.Log;

import com.calbedor.util.CMyLog;
import com.calbedor.util.StringHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClient {
	/**
	 * 从指定地址下载文件,并制定保存文件位置
	 */
	public static boolean post(String sUrlAddress, String saveFilePath)
			throws Exception {
		// Starts the download with a failure count of zero; the private overload uses this count
		// to allow one retry.
		return post(sUrlAddress, saveFilePath, 0);
	}

	private static boolean post(String sUrlAddress, String saveFilePath,
			int nExceptionCount) throws Exception {
		// Returns false without touching the network when the address is empty, does not begin
		// with http, or its last path segment has no dot; e.g. .../files/cs.xml passes with
		// cs.xml, while .../files/list fails.
		if (StringHelper.isEmpty(sUrlAddress))
			return false;
		if(!sUrlAddress.startsWith("http"))
			return false;
		String sFileName = sUrlAddress.substring(
				sUrlAddress.lastIndexOf("/") + 1, sUrlAddress.length());
		if (sFileName.indexOf(".") < 0)
			return false;
		
		HttpURLConnection con = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream out = null;
		BufferedInputStream bis = null;

		try {
			con = (HttpURLConnection) new URL(sUrlAddress)
					.openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setReadTimeout(5 * 1000);
			con.setRequestMethod("GET");
			con.setRequestProperty("charset", "utf-8");
			// getResponseCode sends the request; any status other than 200 becomes an exception
			// whose message includes the address and the code, which the catch below inspects.
			int res = con.getResponseCode();
			if (res != 200) {
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "" + res);
			}

			String sEncoding = con.getContentEncoding();
			// Gzip was offered in the request headers, so the server may compress the body; only a
			// gzip Content-Encoding wraps the stream in GZIPInputStream, otherwise raw bytes are
			// read.
			if (sEncoding != null && sEncoding.toLowerCase().equals("gzip")) {
				GZIPInputStream gis = new GZIPInputStream(con.getInputStream());
				bis = new BufferedInputStream(gis);
			} else
				bis = new BufferedInputStream(con.getInputStream());
			bos = new ByteArrayOutputStream();
			byte[] buff = new byte[10240];
			int len = 0;

			// The whole body is collected in memory first, so the target file is opened only after
			// a complete read and a failed read leaves any existing file untouched.
			while ((len = bis.read(buff)) != -1) {
				bos.write(buff, 0, len);
			}
			File saveDir = (new File(saveFilePath)).getParentFile();
			if (!saveDir.exists())
				saveDir.mkdirs();
			out = new FileOutputStream(saveFilePath);
			bos.writeTo(out);
		} catch (Exception ex) {
			String sMsg = ex.getMessage();
			// A message containing 404, as the status exception for a 404 response has, is
			// rethrown at once with no retry.
			if (sMsg != null && sMsg.contains("404"))
				throw ex;
			// The first failure (count 1) logs and retries recursively, and the second (count 2)
			// throws a wrapped exception, so at most two attempts are made.
			nExceptionCount++;
			if (nExceptionCount >= 2)
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "", ex);
			else {
				CMyLog.i("HttpClient", "\ufffd\ufffd" + nExceptionCount + "" + sUrlAddress
						+ "\ufffd\ufffd");
				return post(sUrlAddress, saveFilePath, nExceptionCount);
			}
		} finally {
			// This block also runs after the recursive retry returns, so the failed attempt's
			// streams and connection stay open until the retry finishes.
			if (bos != null)
				try {
					bos.close();
				} catch (Exception ex) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception ex) {
				}
			if (bis != null)
				try {
					bis.close();
				} catch (Exception ex) {
				}
			if (con != null)
				try {
					con.disconnect();
				} catch (Exception ex) {
				}
		}
		// Reached only when download and write succeeded; a successful retry returns its own true
		// from inside the catch.
		return true;
	}

	/**
	 * Joins entries as name=value pairs separated by &, in the map's iteration order, and skips
	 * entries with an empty name; empty values bypass encoding. For example, {q: "a b", p: ""}
	 * with encoding gives q=a+b&p=, and a null or empty map gives "".
	 */
	private static String makePostParam(Map params, boolean bNeedEncode) {
		StringBuilder oParam = new StringBuilder();
		if (params == null || params.size() == 0) {
			return "";
		} else {
			Iterator param = params.entrySet().iterator();
			boolean bFirstItem = true;
			while (param.hasNext()) {
				Map.Entry entry = (Map.Entry) param.next();
				String sParamName = (String) entry.getKey();
				String sParamVal = StringHelper.showNull(
						(String) entry.getValue(), "");
				if (StringHelper.isEmpty(sParamName))
					continue;
				String sEncoding = "utf-8";
				if (!StringHelper.isEmpty(sParamVal)) {
					if (bNeedEncode) {
						try {
							sParamVal = URLEncoder.encode(sParamVal, sEncoding);
						} catch (UnsupportedEncodingException e) {
							continue;
						}
					}
				}
				// bFirstItem keeps a leading & off the result and stays true past skipped entries,
				// so the first pair actually written has no separator.
				if (!bFirstItem)
					oParam.append("&").append(sParamName).append("=").append(sParamVal);
				else {
					oParam.append(sParamName).append("=").append(sParamVal);
					bFirstItem = false;
				}
			}
		}
		return oParam.toString();
	}

	/**
	 * post方式获取文字内容
	 * 
	 * @param sUrlAddress
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String post(String sUrlAddress, Map<String, String> params)
			throws Exception {
		HttpURLConnection con = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		String sParams = makePostParam(params, true);
		try {
			con = (HttpURLConnection) new URL(sUrlAddress).openConnection();
			// Only a read timeout is set here; the connect timeout keeps the connection's default.
			con.setReadTimeout(5 * 1000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Values are percent-encoded ASCII, but names are not encoded, so non-ASCII names
			// depend on the platform default charset used by getBytes.
			byte[] bParam = sParams.getBytes();
			con.getOutputStream().write(bParam);
			con.getOutputStream().flush();
			con.getOutputStream().close();

			int res = con.getResponseCode();
			if (res != 200) {
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "" + res);
			}
			Log.i("httpclient", "resultResponseCode:" + res);
			InputStream is = con.getInputStream();
			try {
				bis = new BufferedInputStream(is);
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);

				}
				// The buffered bytes are decoded as UTF-8 whatever charset the server declares.
				byte[] response = bos.toByteArray();
				return new String(response, "utf-8");
			} catch (Exception ex) {
				// Read failures are wrapped here and wrapped again by the outer catch, so the
				// original cause sits two levels down.
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "", ex);
			} finally {
				if (bis != null)
					try {
						bis.close();
					} catch (Exception ex) {
					}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception ex) {
					}
				}
			}

		} catch (Exception ex) {
			throw new Exception("\ufffd\ufffd" + sUrlAddress + "", ex);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * post方式获取文字内容
	 * 
	 * @param sUrlAddress
	 * @param params
	 *            本次提交的参数
	 * @param sMode
	 *            提交方式 post get
	 * @return
	 * @throws Exception
	 */
	public static String post(String sUrlAddress, Map<String, String> params,
			String sMode) throws Exception {
		HttpURLConnection con = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		String sParams = makePostParam(params, true);
		try {
			// Mode is matched case-sensitively: GET appends the query to the address, POST writes
			// it as the body, and any other value (e.g. "get") sends no parameters at all.
			if ("GET".equals(sMode))
				sUrlAddress = StringHelper.setStrEndWith(sUrlAddress, "?")
						+ sParams;
			con = (HttpURLConnection) new URL(sUrlAddress).openConnection();
			con.setReadTimeout(5 * 1000);
			con.setDoInput(true);
			con.setDoOutput("POST".equals(sMode));
			con.setUseCaches(false);
			con.setRequestMethod(sMode);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			if ("POST".equals(sMode)) {
				byte[] bParam = sParams.getBytes();
				con.getOutputStream().write(bParam);
				con.getOutputStream().flush();
				con.getOutputStream().close();
			}
			int res = con.getResponseCode();
			if (res != 200) {
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "" + res);
			}
			Log.i("httpclient", "resultResponseCode:" + res);
			InputStream is = con.getInputStream();
			try {
				bis = new BufferedInputStream(is);
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);

				}
				byte[] response = bos.toByteArray();
				return new String(response, "utf-8");
			} catch (Exception ex) {
				throw new Exception("\ufffd\ufffd" + sUrlAddress + "", ex);
			} finally {
				if (bis != null)
					try {
						bis.close();
					} catch (Exception ex) {
					}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception ex) {
					}
				}
			}

		} catch (Exception ex) {
			throw new Exception("\ufffd\ufffd" + sUrlAddress + "", ex);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ex) {
				}
			}
		}
	}
}
