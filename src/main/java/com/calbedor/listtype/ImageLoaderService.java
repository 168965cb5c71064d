/*
 * Shows list images through one static AsyncImageLoader and one LRU of recent bitmaps, both
 * created by InitService.init. init must run before any show call. show uses a recent bitmap when
 * one exists; otherwise it shows the instance's default drawable and asks the loader, whose
 * callback puts the result in the LRU for the next call.
 */
package com.calbedor.listtype;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.asyncimage.MyImageCallback;

/**
 * 列表图片加载服务：先显示默认图片，由 AsyncImageLoader 在后台取得图片后再显示。
 * 所有实例共用 InitService.init 建立的加载器和最近显示过的图片。
 */
public class ImageLoaderService {

	/* 图片的本地缓存目录号：不属于任何栏目，与启动广告图同用 9999（SplashActivity、CoverActivity） */
	private static final int IMAGE_DIR_ID = 9999;
	/* 共用的图片加载器 */
	private static AsyncImageLoader sLoader;
	/* 最近显示过的图片（强引用，个数由 init 指定） */
	private static LruCache<String, Bitmap> sRecentImages;

	/* 图片到达前显示的默认图片 */
	private final int mDefaultImageId;

	/**
	 * 应用启动时初始化（MyApplication）
	 */
	public static class InitService {
		/**
		 * @param _context 应用 Context
		 * @param _maxImages 内存中保留的最近图片个数
		 */
		public void init(Context _context, int _maxImages) {
			sLoader = new AsyncImageLoader(_context);
			// With the default sizeOf, each entry counts as 1, so _maxImages is a number of
			// bitmaps, not bytes.
			sRecentImages = new LruCache<String, Bitmap>(_maxImages);
		}
	}

	/**
	 * @param _defaultImageId 图片到达前显示的 drawable
	 */
	public ImageLoaderService(int _defaultImageId) {
		mDefaultImageId = _defaultImageId;
	}

	/**
	 * 在 imageView 中显示 url 的图片；须在 UI 线程调用
	 */
	public void show(String _url, ImageView _imageView) {
		_imageView.setTag(_url);
		Bitmap bitmap = sRecentImages.get(_url);
		if (bitmap == null) {
			_imageView.setImageResource(mDefaultImageId);
			// 先查内存和本地文件，没有再后台下载；回调只在视图 tag 仍为该 url 时显示（行视图可能已被复用）
			bitmap = sLoader.loadBitmap(_url, IMAGE_DIR_ID, _imageView, new MyImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl) {
					if (imageBitmap != null) {
						// Storing the loaded bitmap here lets the next show of the same url skip
						// the loader.
						sRecentImages.put(imageUrl, imageBitmap);
					}
					super.imageLoaded(imageBitmap, imageView, imageUrl);
				}
			});
		}
		// A non-null bitmap came from the LRU or was returned at once by loadBitmap. Null means a
		// download is pending, and the default image stays until the callback.
		if (bitmap != null) {
			sRecentImages.put(_url, bitmap);
			_imageView.setImageBitmap(bitmap);
		}
	}
}
