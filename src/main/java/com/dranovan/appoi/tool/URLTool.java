package com.dranovan.appoi.tool;

import android.util.Log;

import com.dranovan.appoi.Config;
import com.dranovan.appoi.R;

import java.util.HashMap;

public class URLTool {

	/**
	 * A short link from the URL shortener, or the long URL when the shortener fails.
	 */
	public static String getShortURL(String url) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("longUrl", url);
			params.put("format", "txt");
			String shortURL = JSONUtils.readGetData(Config.getString(R.string.shortener_url), params);
			if (shortURL != null) {
				shortURL = shortURL.trim();
				if (!StringTool.isEmpty(shortURL))
					return shortURL;
			}
		} catch (Exception e) {
			Log.e("URLTool", "shortener error", e);
		}
		return url;
	}
}
