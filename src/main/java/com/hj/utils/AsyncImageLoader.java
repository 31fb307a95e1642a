/*
 * Loads images by URL on a new thread per request, then posts each result to the main thread,
 * where it is cached and handed to the callback. The cache holds SoftReferences, so entries can
 * vanish under memory pressure and are then downloaded again. Cache writes happen in the posted
 * Runnable on the main thread.
 */
package com.hj.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步图片加载：在后台线程下载，在UI线程回调，已加载的图片按url缓存
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	/**
	 * Keyed by the exact URL string, so two spellings of the same address are cached separately.
	 */
	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * @return 已缓存的图片；未缓存时返回null，加载完成后回调callback
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		// A cleared SoftReference counts as a miss. Two requests for the same URL before the first
		// one finishes each start their own download.
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						// A failed load is not cached, so the next request tries again, but the
						// callback still receives null.
						if (drawable != null) {
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						}
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		// null means the image will arrive later through the callback, on the main thread.
		return null;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		// A blank URL gives null without opening a connection. Any other failure, such as a
		// malformed URL or a network error, is logged and also gives null.
		if (StringUtil.isBlank(imageUrl)) {
			return null;
		}
		try {
			InputStream is = new URL(imageUrl).openStream();
			try {
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			return null;
		}
	}
}
