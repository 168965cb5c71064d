/*
 * Loads bitmaps for image URLs in three tiers: a map of soft references keyed by URL, a local file
 * whose path FilePathHelper derives from URL and channel id, and a download on a new background
 * thread. Most tiers also retry with the URL that Tool.getOriginalUrl returns. cacheImage reports
 * by broadcast, cacheImages by Handler messages, and loadBitmap by an ImageCallback run through a
 * Handler, after tagging the view with its URL. Each Handler is built on the calling thread's
 * Looper, so loadBitmap must be called from a thread with one, such as the UI thread.
 */
package com.calbedor.cssn.asyncimage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader
{

    private String TAG = "AsyncImageLoader";

    private Context m_oContext;

    /**
     * cacheImage always sends this action: for an empty URL, a memory or file hit, and after every
     * download attempt, even a failed one.
     */
    public final static String LOAD_IMAGE_SUCCESS_ACTION = "com.calbedor.cssn.asyncimage.LoadSuccessActoin";

    public AsyncImageLoader(Context _oContext)
    {
        m_oContext = _oContext;
    }

    // SoftReference是软引用，是为了更好的为了系统回收变量
    // Download threads write it while the UI thread reads it, so it is synchronized.
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /**
     * A memory or file hit stores a fresh soft reference and broadcasts at once; otherwise a
     * thread downloads and broadcasts when done.
     */
    public void cacheImage(final String _sImageUrl, final int _nChannelId)
    {
        final Intent intent = new Intent(LOAD_IMAGE_SUCCESS_ACTION);
        if (StringHelper.isEmpty(_sImageUrl))
        {
            m_oContext.sendBroadcast(intent);
        }
        else
        {
            Bitmap bitmap = loadImage(_sImageUrl, _nChannelId);
            if (bitmap != null)
            {
                imageCache.put(_sImageUrl, new SoftReference<Bitmap>(bitmap));
                m_oContext.sendBroadcast(intent);
            }
            else
            {
                // 使用一个线程下载图片
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Bitmap bitmap = downLoadImage(_sImageUrl, _nChannelId);
                        if (bitmap != null)
                        {
                            imageCache.put(_sImageUrl, new SoftReference<Bitmap>(bitmap));
                        }
                        // The broadcast carries no URL or bitmap, so receivers must look the image
                        // up again, e.g. through loadBitmap.
                        Intent intent = new Intent(LOAD_IMAGE_SUCCESS_ACTION);
                        m_oContext.sendBroadcast(intent);
                    }
                }.start();
            }
        }
    }

    /**
     * 同时加载图片
     * 
     * @param _sImageUrls
     * @param _channelId
     * @param handler
     */
    public void cacheImages(final String[] _sImageUrls, final int _channelId, final Handler handler)
    {
        // An empty array returns at once and sends no message.
        if (_sImageUrls.length == 0)
        {
            return;
        }
        for (int i = 0; i < _sImageUrls.length; i++)
        {
            final String imageUrl = _sImageUrls[i];
            // Only the local file is checked here, not the memory map, so each URL with a file on
            // disk is decoded again.
            Bitmap bitmap = getBitmapFromLocal(imageUrl, _channelId);
            if (bitmap != null)
            {
                if (!imageCache.containsKey(imageUrl))
                {
                    imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                }
                // One message with what 1 per URL; downloads run on separate threads, so messages
                // can arrive in any order.
                Message msg = handler.obtainMessage(1);
                msg.obj = bitmap;
                handler.sendMessage(msg);
            }
            else
            {
                // 使用一个线程下载图片
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Bitmap bitmap = downLoadImage(imageUrl, _channelId);
                        if (bitmap != null)
                        {
                            imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                        }
                        // Sent even when the download failed, in which case obj is null.
                        Message msg = handler.obtainMessage(1);
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    /**
     * 从本地加载图片
     * 
     * @param _imageUrl
     * @param _channelId
     * @return
     */
    private Bitmap getBitmapFromLocal(String _imageUrl, int _channelId)
    {
        // A decoded file is also put in the memory map under this URL; a missing file or failed
        // decode gives null.
        String sLocalPath = FilePathHelper.getLocalPath(_imageUrl, _channelId, m_oContext);
        if (FileHelper.fileExists(sLocalPath))
        {
            // 从本地文件读取
            Bitmap bitmap = BitmapFactory.decodeFile(sLocalPath);
            if (bitmap != null)
            {
                imageCache.put(_imageUrl, new SoftReference<Bitmap>(bitmap));
                return bitmap;
            }
        }
        return null;
    }

    /**
     * 从内存读取图片引用
     * 
     * @param _imageUrl
     * @return
     */
    private Bitmap getBitmapFromReference(String _imageUrl)
    {
        // An entry can exist while its soft reference has been cleared by the collector, which
        // also yields null.
        if (imageCache.containsKey(_imageUrl))
        {
            SoftReference<Bitmap> softReference = imageCache.get(_imageUrl);
            Bitmap bitmap = softReference.get();
            if (bitmap != null)
            {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * 下载图片,以Http形式从服务器下载图片 返回Bitmap格式的图片
     * 
     * @param _imageUrl
     *            图片的网络路径
     * @param imageView
     *            ListView中的图片加载时容易发生图片和文字错<i></i>位,所以需要增加一个ImageView参数
     * @param imageCallback
     *            加载图片成功后的回调函数
     * @return
     */
    public Bitmap loadBitmap(final String _imageUrl, final int _channelId, final View imageView,
        final ImageCallback imageCallback)
    {
        // The tag is set before loading so a callback can tell whether the view has since been
        // given another URL. A memory or file hit returns the bitmap now and runs no callback;
        // otherwise this returns null and the callback gets the download result.
        if (imageView != null)
        {
            imageView.setTag(_imageUrl);
        }
        Bitmap bitmap = null;
        if (StringHelper.isEmpty(_imageUrl))
        {
            // 如果图片路径为空，则不作处理
        }
        else
        {
            // 在内存和文件系统重复获取图片
            bitmap = loadImage(_imageUrl, _channelId);
            if (bitmap == null)
            {
                // 如果在内存或文件系统能获取到图片，则不需要下载
                Handler handler = new Handler()
                {

                    @Override
                    public void handleMessage(Message message)
                    {
                        // With no view the callback is skipped, but the downloaded bitmap is still
                        // cached.
                        if (imageView != null)
                        {
                            imageCallback.imageLoaded((Bitmap) message.obj, imageView, _imageUrl);
                        }
                    }

                };
                // 使用一个线程下载图片
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // 下载图片
                        Bitmap bitmap = downLoadImage(_imageUrl, _channelId);
                        if (bitmap != null)
                        {
                            imageCache.put(_imageUrl, new SoftReference<Bitmap>(bitmap));
                        }
                        // obj may be null when both download attempts failed.
                        Message message = handler.obtainMessage(0, bitmap);
                        handler.sendMessage(message);
                    }
                }.start();
            }
        }
        return bitmap;
    }

    /**
     * 加载图片 若缓存或本地文件系统中无法获取,则返回空。 若返回为空，则需要后续步骤（比如下载等）
     * 
     * @param _imageUrl
     * @param _nChnID
     * @return
     */
    private Bitmap loadImage(String _imageUrl, int _nChnID)
    {
        // Lookup order: memory for the URL, then memory for the original URL, then the file for
        // the URL, then the file for the original URL; null means a download is needed.
        Bitmap bitmap = loadImageFromCache(_imageUrl);// 从缓存
        if (bitmap == null)
        {
            bitmap = getBitmapFromLocal(_imageUrl, _nChnID);// 从sdcard
            if (bitmap == null)
            {
            	// Also tries the local copy of the original-image URL that Tool.getOriginalUrl
            	// derives.
            	String sOriginUrl = Tool.getOriginalUrl(_imageUrl);// 尝试原图地址
            	bitmap = getBitmapFromLocal(sOriginUrl, _nChnID);
            }
        }
        return bitmap;
    }

    private Bitmap loadImageFromCache(String _imageUrl)
    {
        // 查询缓存
        Bitmap bitmap = getBitmapFromReference(_imageUrl);
        if (bitmap == null)
        {
            String sOriginUrl = Tool.getOriginalUrl(_imageUrl);
            // Skips a second lookup when getOriginalUrl returns the same URL.
            if (!_imageUrl.equals(sOriginUrl))
            {
                bitmap = getBitmapFromReference(sOriginUrl);
            }
        }
        return bitmap;
    }

    /**
     * 下载图片，若下载失败，则再次尝试下载原图
     * 
     * @param _imageUrl
     * @param _nChannelID
     * @return
     */
    private Bitmap downLoadImage(String _imageUrl, int _nChannelID)
    {
        // An exception on the first attempt is only logged; the original URL is then tried only if
        // it differs, and an exception there gives null.
        Bitmap bitmap = null;
        try
        {
            // 下载图片
			bitmap = loadImageFromURL(_imageUrl, _nChannelID);
        }
        catch (Exception e)
        {
            Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\u037c\u01ac\ufffd\ufffd\ufffd\ufffd");
        }
        if (bitmap == null)
        {
            String sOriginUrl = Tool.getOriginalUrl(_imageUrl);
            if (!sOriginUrl.equals(_imageUrl))
            {
                try
                {
                    bitmap = loadImageFromURL(sOriginUrl, _nChannelID);
                }
                catch (Exception ex)
                {
                    return null;
                }
            }
        }
        return bitmap;
    }

    /**
     * 通过Http形式从服务器下载图片
     * 
     * @param _imageUrl
     * @param _nChannelID
     * @return
     * @throws Exception
     */
 
	public Bitmap loadImageFromURL(final String _imageUrl, final int _nChannelID) throws Exception
    {

        // The image is saved to the same local path getBitmapFromLocal reads, so a later load
        // finds it on disk. Offline mode, no network or a false result from HttpClient.post all
        // give null.
        String sLocalPath = FilePathHelper.getLocalPath(_imageUrl, _nChannelID, m_oContext);
        Bitmap bitmap = null;
        //脱机模式认为网络不通
        if(!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)){
	        if (HttpClient.post(_imageUrl, sLocalPath))
	        {
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            opts.inSampleSize = 2;
	            bitmap = BitmapFactory.decodeFile(sLocalPath);
	        }
        }
        return bitmap;
    }

    /**
     * 获取指定图片URL的图片
     * 
     * @param url
     * @return
     */
    public Bitmap loadImageFromUrl(String url)
    {
        // Unlike loadImageFromURL, this reads the stream straight into a bitmap and writes no
        // local file. Offline mode or no network gives null; URL or stream errors are printed and
        // leave inputStream null.
        Bitmap bitmap = null;
        InputStream inputStream = null;
        //脱机模式认为网络不通
        if(!SysSettingHelper.isOffline(m_oContext) && Tool.checkNetWork(m_oContext)){
	        try
	        {
	            URL imageUrl = new URL(url);
	            inputStream = imageUrl.openStream();
	        }
	        catch (MalformedURLException e)
	        {
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        bitmap = BitmapFactory.decodeStream(inputStream);
	        if (inputStream != null)
	        {
	            try
	            {
	                inputStream.close();
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	        }
        }
        return bitmap;
    }

    public Bitmap loadBitmap4WeiboList(String _imageUrl, final int _channelId, final View imageView,
        final ImageCallback imageCallback)
    {
        // An empty URL returns null and never runs the callback.
        if (StringHelper.isEmpty(_imageUrl))
        {
            return null;
        }
        else
        {
            String sUrl = _imageUrl;
            // Asks for the small variant, e.g. "/img/a.jpg" becomes "/img/a_small.jpg". With no
            // dot after the last slash, the three-argument overload is used, which skips the
            // channel-based local file lookup.
            int nEnd = sUrl.lastIndexOf(".");
            if (nEnd > sUrl.lastIndexOf("/"))
            {
                String sBase = sUrl.substring(0, nEnd);
                String sExtension = sUrl.substring(nEnd);
                sUrl = sBase + "_small" + sExtension;
                // The small URL goes through the channel-aware path, with its file lookup and
                // fallback to the original URL.
                return loadBitmap(sUrl, _channelId, imageView, imageCallback);
            }
            else
            {
                return loadBitmap(sUrl, imageView, imageCallback);
            }
        }

    }

    /**
     * 供在weibo列表中加载代表图，获取指定图片URL的图片
     * 
     * @param imageUrl
     * @param imageView
     * @param imageCallback
     * @return
     */
    public Bitmap loadBitmap(final String imageUrl, final View imageView, final ImageCallback imageCallback)
    {
        // imageView must not be null here. Only the memory map is checked, for this exact URL;
        // there is no file lookup or original-URL fallback.
        imageView.setTag(imageUrl);

        // 第一步查缓存
        // 内存中是否有该图片的缓存
        if (imageCache.containsKey(imageUrl))
        {
            Bitmap bitmap = getBitmapFromReference(imageUrl);// 取缓存的图片
            if (bitmap != null)
            {
                return bitmap;// 如果取出来有图片就直接返回这个图片
            }
        }

        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                // 通过imageCallback这个接口来将得到结果传给调用方
                imageCallback.imageLoaded((Bitmap) message.obj, imageView, imageUrl);
            }
        };

        // 开一个线程去网络获取数据
        new Thread()
        {
            public void run()
            {
                Bitmap bitmap = loadImageFromUrl(imageUrl);
                // A failed load stores a soft reference to null, which getBitmapFromReference
                // treats as a miss, so the next call downloads again.
                imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));

                // 通过handler给UI线程发一个Message
                Message message = handler.obtainMessage(0, bitmap);
                handler.sendMessage(message);
            }
        }.start();

        // The bitmap, or null on failure, reaches the caller later through imageCallback on the
        // Handler's thread.
        return null;// 发消息给UI线程是，首先会直接返回一个null
    }
}
