package com.dranovan.appoi.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.dranovan.appoi.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageTool {

	/**
	 * Facebook pictures by uid, kept for the life of the process.
	 */
	private static Map<String, Drawable> fbPictureCache = Collections
			.synchronizedMap(new HashMap<String, Drawable>());

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public interface DownloadImageCallback {
		void onLoaded(ImageView imageView, Drawable drawable, String url, Object target);
	}

	/**
	 * Loads in the background and sets the picture only if the view's tag still equals the URL.
	 */
	public static void downloadImage(ImageView imageView, String url) {
		downloadImage(imageView, url, new DownloadImageCallback() {
			public void onLoaded(ImageView view, Drawable drawable, String loadedUrl, Object target) {
				if (loadedUrl.equals(view.getTag())) {
					view.setImageDrawable(drawable);
				}
			}
		}, null);
	}

	/**
	 * Loads in the background and hands the picture to the callback on the main thread. The view
	 * may be null. Nothing is called when the load fails.
	 */
	public static void downloadImage(final ImageView imageView, final String url,
			final DownloadImageCallback callback, final Object target) {
		final Resources res = imageView == null ? null : imageView.getResources();
		new AsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				return loadDrawable(res, url);
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					callback.onLoaded(imageView, result, url, target);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * null when the uid's picture has not been loaded yet.
	 */
	public static Drawable getFBPictureFromCache(String uid) {
		return fbPictureCache.get(uid);
	}

	static String getFBPictureURL(Context context, String uid) {
		return context.getString(R.string.facebook_url) + uid + "/picture";
	}

	/**
	 * The cached picture of the uid, else loads and caches it. null when the load fails.
	 */
	static Drawable loadFBPicture(Context context, String uid) {
		Drawable drawable = fbPictureCache.get(uid);
		if (drawable == null) {
			drawable = loadDrawable(context.getResources(), getFBPictureURL(context, uid));
			if (drawable != null) {
				fbPictureCache.put(uid, drawable);
			}
		}
		return drawable;
	}

	/**
	 * Loads a picture from the URL, on the calling thread. null when the load fails. res may be
	 * null.
	 */
	static Drawable loadDrawable(Resources res, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = conn.getInputStream();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap == null)
					return null;
				return res == null ? new BitmapDrawable(bitmap) : new BitmapDrawable(res, bitmap);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e("ImageTool", "load error: " + url, e);
			return null;
		}
	}

	/**
	 * Loads a Facebook user's picture into the view, or hands it to the callback when one is
	 * given. The picture is kept in the cache by uid.
	 */
	public static class DownloadFBPictureTask extends AsyncTask<Void, Void, Drawable> {
		ImageView imageView;
		String uid;
		String url;
		Context context;
		DownloadImageCallback callback;
		Object data;

		public DownloadFBPictureTask(ImageView imageView, String uid) {
			this(imageView, uid, null, null);
		}

		public DownloadFBPictureTask(ImageView imageView, String uid,
				DownloadImageCallback callback, Object data) {
			this.imageView = imageView;
			this.uid = uid;
			this.callback = callback;
			this.data = data;
			context = imageView.getContext();
			url = getFBPictureURL(context, uid);
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			return loadFBPicture(context, uid);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result == null)
				return;
			if (callback != null) {
				callback.onLoaded(imageView, result, url, data);
			} else {
				imageView.setImageDrawable(result);
			}
		}
	}
}
