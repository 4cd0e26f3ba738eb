package com.dranovan.appoi.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Two background loaders, one for content pictures and one for Facebook pictures. The loading
 * and the Facebook picture cache are ImageTool's.
 */
public class ImageLoaderManager {

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private static ImageLoader imageLoader = new ImageLoader();
	private static ImageLoader fbImageLoader = new ImageLoader();

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public static ImageLoader getFBImageLoader() {
		return fbImageLoader;
	}

	/**
	 * Drops the loads still waiting in both loaders. Loads already running still call back.
	 */
	public static void resetAllImageLoader() {
		imageLoader.reset();
		fbImageLoader.reset();
	}

	public static class ImageLoader {
		private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

		public void downloadImage(final ImageView imageView, final String url,
				final ImageTool.DownloadImageCallback callback, final Object data) {
			final Resources res = imageView == null ? null : imageView.getResources();
			executor.execute(new Runnable() {
				public void run() {
					callBack(ImageTool.loadDrawable(res, url), imageView, url, callback, data);
				}
			});
		}

		public void fbDownloadImage(final ImageView imageView, final String uid,
				final ImageTool.DownloadImageCallback callback, final Object data) {
			final Context context = imageView.getContext();
			final String url = ImageTool.getFBPictureURL(context, uid);
			executor.execute(new Runnable() {
				public void run() {
					callBack(ImageTool.loadFBPicture(context, uid), imageView, url, callback, data);
				}
			});
		}

		/**
		 * Hands the picture to the callback on the main thread; nothing when the load failed.
		 */
		private void callBack(final Drawable drawable, final ImageView imageView, final String url,
				final ImageTool.DownloadImageCallback callback, final Object data) {
			if (drawable == null)
				return;
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onLoaded(imageView, drawable, url, data);
				}
			});
		}

		private void reset() {
			executor.getQueue().clear();
		}
	}
}
