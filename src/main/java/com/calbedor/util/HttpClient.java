/*
 * Downloads a URL to a local file, and sends form-encoded GET or POST requests that return the
 * response body as UTF-8 text. A download goes from the public post(url, path) to the private post
 * with count 0, which checks Tool.isOffline(mContext) and then calls postRequest. On failure,
 * postRequest calls the private post again with count + 1, so there are at most two attempts. Both
 * string-returning overloads build their query or body with makePostParam.
 */
package com.calbedor.util;

import android.content.Context;
import android.util.Log;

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

/**
 * <p>Title: HttpClient</p>
 * <p>Description: HttpClient</p>
 */
public class HttpClient {
    /**
     * Static context shared by every caller; the download path passes it to Tool.isOffline before
     * each attempt, retries included.
     */
    public static Context mContext= null;
    /**
     * 通过get方式，把这个url请求代表的文件下载下来，并保存到指定位置 一般用来下载文件（文件本地文件名可以和远程文件名不一致）、远程xml
     *
     * @param _postUrl
     *            String 远程服务器url地址
     * @param _saveAbsPath
     *            String 保存到本地这个绝对路径
     */
    public static boolean post(String _postUrl, String _saveAbsPath)
            throws Exception {
        // Starts the attempt counter at 0; postRequest retries only while the next count stays
        // below 2.
        return post(_postUrl, _saveAbsPath, 0);
    }

    private static boolean post(String _postUrl, String _saveAbsPath, int count)
            throws Exception {
        boolean isExecute = false;
        //1.判断是否有网络
        boolean isOffline = Tool.isOffline(mContext);
        // When offline, the method returns false without throwing, and this also holds for the
        // retry attempt.
        if (isOffline){
            return isExecute;//没有网络时不下载，返回false
        }

        isExecute = postRequest(_postUrl, _saveAbsPath, count);

        return isExecute;

    }

    /**
     * Returns true only when a 200 response with a non-empty body was written to _saveAbsPath;
     * otherwise it returns false, retries once, or throws.
     */
    public static boolean postRequest(String _postUrl, String _saveAbsPath, int count)
            throws Exception {
        boolean isSaved = false;

        if (StringHelper.isEmpty(_postUrl)) {
            return isSaved;
        }

        // A prefix test, so both http and https URLs pass.
        if (!_postUrl.startsWith("http")) {
            return isSaved;
        }
        String sFileName = _postUrl.substring(_postUrl.lastIndexOf("/") + 1, _postUrl.length());

        if (sFileName.indexOf(".") < 0 && sFileName.indexOf("=") < 0) {
            return isSaved;
        }

        ByteArrayOutputStream baos = null;

        FileOutputStream fileos = null;

        BufferedInputStream reader = null;
        InputStream gzipStream = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(_postUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000 * 10);
            // Because Accept-Encoding is set explicitly, the body may come back compressed, which
            // is why the Content-Encoding check below unwraps gzip itself.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // Connect timeout is 10 seconds and read timeout 5 seconds; a timeout exception goes
            // to the catch block and counts as a failed attempt.
            conn.setReadTimeout(1000 * 5);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            int res = conn.getResponseCode();
            if (res == 200) {
            	  String sEncoding = conn.getContentEncoding();
                  if (sEncoding!= null && sEncoding.toLowerCase().equals("gzip")) {
                      // gzip 压缩的响应需要先解压
                      gzipStream = new GZIPInputStream(conn.getInputStream());
                      reader = new BufferedInputStream(gzipStream);
                  }else{
            	  reader = new BufferedInputStream(conn.getInputStream());
                  }
                  // The whole body is buffered in memory before the file is touched, so a failed
                  // read never leaves a partly written file.
                  baos = new ByteArrayOutputStream();
                int len;
                byte[] buff = new byte[10240];

                while ((len = reader.read(buff)) != -1) {
                    baos.write(buff, 0, len);
                }
                File saveFile = new File(_saveAbsPath);
                File parentFile = saveFile.getParentFile();

                // Missing parent directories are created so the FileOutputStream below can open
                // the path.
                if (parentFile.exists()) {
                } else {
                    parentFile.mkdirs();
                }
                // An empty body writes nothing and returns false, leaving any existing file at
                // that path unchanged.
                if (baos.size() == 0) {

                    isSaved = false;

                } else {

                    // Opens the file in overwrite mode, replacing any earlier download at the same
                    // path.
                    fileos = new FileOutputStream(_saveAbsPath);

                    baos.writeTo(fileos);

                    isSaved = true;

                }

            } else {
                // The status code is appended to the message, so a 404 reply is recognised by the
                // catch block below.
                throw new Exception("\ufffd\ufffd" + _postUrl + "" + res);
            }

        } catch (Exception err) {
            String message = err.getMessage();

            // A message containing "404" is rethrown at once, with no retry.
            if (message != null && message.contains("404")) {
                throw err;
            }

            int nextCount = count + 1;
            if (nextCount < 2) {
                CMyLog.i("HttpClient", "\ufffd\ufffd" + nextCount + "" + _postUrl + "\ufffd\ufffd");

                // The retry's result becomes this call's result; on the second failure nextCount
                // reaches 2 and the else branch throws, wrapping the cause.
                isSaved = post(_postUrl, _saveAbsPath, nextCount);

            } else {
                throw new Exception("\ufffd\ufffd" + _postUrl + "", err);
            }

        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                }

            }

            if (fileos != null) {
                try {
                    fileos.close();
                } catch (Exception ex) {
                }
            }
            // Closing the BufferedInputStream also closes the gzip stream or connection stream it
            // wraps; failures while closing are ignored so they cannot hide the real result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }

        return isSaved;
    }
    /**
     * Joins entries as key=value pairs separated by "&", in the map's iteration order; a null or
     * empty map gives "". Only non-empty values are URL-encoded, and only when needEncode is set;
     * keys are never encoded. For example {q: "a b", page: "2"} gives "q=a+b&page=2".
     */
    private static String makePostParam(Map paramMap, boolean needEncode) {
        StringBuilder sb = new StringBuilder();

        if ((paramMap == null) || (paramMap.size() == 0)) {
            return "";
        }

        Iterator iterator = paramMap.entrySet().iterator();
        boolean isFirst = true;

        while (iterator.hasNext()) {
            Map.Entry en = (Map.Entry) iterator.next();
            String key = (String) en.getKey();
            // Values go through StringHelper.showNull with an empty default before use.
            String val = StringHelper.showNull((String) en.getValue(), "");

            // Entries with an empty key are dropped; the isFirst flag keeps such skipped entries
            // from leaving a leading "&".
            if (StringHelper.isEmpty(key)) {
                continue;
            }

            String sParamVal = val;
            String sEncoding = "utf-8";

            if (!StringHelper.isEmpty(sParamVal) && needEncode) {
                try {
                    sParamVal = URLEncoder.encode(sParamVal, sEncoding);
                } catch (UnsupportedEncodingException e) {
                    // An entry whose value cannot be encoded is dropped instead of being sent
                    // unencoded.
                    continue;
                }
            }

            if(isFirst){
                sb.append(key).append("=").append(sParamVal);
                isFirst = false;
            }else{
                sb.append("&").append(key).append("=").append(sParamVal);
            }
        }

        return sb.toString();
    }
    /**
     * Sends _params as a form-encoded POST body and returns the response decoded as UTF-8,
     * whatever charset the server declares.
     */
    public static String post(String actionUrl, Map<String,String> _params)
            throws Exception
    {
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        HttpURLConnection conn = null;
        String sResult = "";
        String sParams = makePostParam(_params, true);
        try
        {
            URL url = new URL(actionUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Encoded values are ASCII by then, so only keys depend on the default charset used by
            // getBytes().
            byte[] params = sParams.getBytes();
            conn.getOutputStream().write(params);

            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            // Reading the response code sends the request; any status other than 200 throws, and
            // the outer catch wraps that exception a second time.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200)
            {
                throw new Exception("" + actionUrl + "\ufffd\ufffdsend request fail\ufffd\ufffdresponse code is" + responseCode);
            }
            Log.i("httpclient","resultResponseCode:"+responseCode);
            InputStream stream = conn.getInputStream();
            try
            {
                input = new BufferedInputStream(stream);
                int len;
                output = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                while ((len = input.read(buff)) != -1) {
                    output.write(buff, 0, len);
                }
                byte[] data = output.toByteArray();
                sResult =  new String(data,"utf-8");
            }
            catch (Exception e)
            {
                // Read failures are wrapped here and then wrapped again by the outer catch, so
                // callers see a nested cause chain.
                throw new Exception("" + actionUrl + "\ufffd\ufffdsend request catch exception\ufffd\ufffd", e);
            }
            finally
            {
                if (input != null) {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex) {}
                }
                if (output != null) {
                    try
                    {
                        output.close();
                    }
                    catch (Exception ex) {}
                }

            }
        }
        catch (Exception e)
        {
            throw new Exception("" + actionUrl + "\ufffd\ufffdsend request catch exception\ufffd\ufffd", e);
        }
        finally
        {
            if (conn != null) {
                try
                {
                    conn.disconnect();
                }
                catch (Exception ex) {}
            }
        }

        return sResult;
    }


    /**
     * Like the two-argument post, but method chooses where the parameters go: for "GET" they are
     * added to the URL as a query, for "POST" they are written as the body, and for any other
     * value they are not sent. The comparison is case-sensitive, so "get" sends no parameters.
     */
    public static String post(String url, Map<String, String> params,String method) throws Exception{
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        HttpURLConnection conn = null;
        String sResult = "";
        String sParams = makePostParam(params, true);
        try
        {
            if("GET".equals(method)){
                // StringHelper.setStrEndWith is applied to the URL with "?" before the encoded
                // parameters are appended.
                url=StringHelper.setStrEndWith(url,"?")+sParams;
            }
            URL urlTemp = new URL(url);
            conn = (HttpURLConnection)urlTemp.openConnection();
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            // Output is enabled only for POST, since enabling it on a GET connection makes
            // HttpURLConnection send the request as a POST.
            conn.setDoOutput("POST".equals(method));
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if("POST".equals(method)){
                byte[] bParams = sParams.getBytes();
                conn.getOutputStream().write(bParams);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode != 200)
            {
                // Unlike the download path, a non-200 status is never retried here; the outer
                // catch wraps it and rethrows.
                throw new Exception("" + url + "" + responseCode);
            }
            Log.i("httpclient","resultResponseCode:"+responseCode);
            InputStream stream = conn.getInputStream();
            try
            {
                input = new BufferedInputStream(stream);
                int len;
                output = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                while ((len = input.read(buff)) != -1) {
                    output.write(buff, 0, len);
                }
                byte[] data = output.toByteArray();
                sResult =  new String(data,"utf-8");
            }
            catch (Exception e)
            {
                throw new Exception("" + url + "\ufffd\ufffdsend request catch exception\ufffd\ufffd", e);
            }
            finally
            {
                if (input != null) {
                    try
                    {
                        input.close();
                    }
                    catch (Exception ex) {}
                }
                if (output != null) {
                    try
                    {
                        output.close();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception e)
        {
            throw new Exception("" + url + "\ufffd\ufffdsend request catch exception\ufffd\ufffd", e);
        }
        finally
        {
            // The connection is released whether the call succeeded or threw.
            if (conn != null) {
                try
                {
                    conn.disconnect();
                }
                catch (Exception ex) {}
            }
        }

        return sResult;
    }

}
