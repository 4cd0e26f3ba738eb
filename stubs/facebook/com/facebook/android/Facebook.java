package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's session, with only the members the app calls. Sign-in is
 * not rebuilt: authorize() signs in at once, without a dialog, as the user that the stub server
 * has signed in on this device. Graph reads and the feed and app-request dialogs go over HTTP to
 * GRAPH_BASE_URL, where the stub server does the work.
 */
public class Facebook {

	public static String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		call("oauth/device", "GET", params, listener);
	}

	/**
	 * The stand-in starts no sign-in activity, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Returns the Graph answer as text, an error answer included.
	 */
	public String request(String graphPath) throws IOException {
		return openUrl(graphPath, "GET", new Bundle());
	}

	/**
	 * "feed" and "apprequests" are posted to the signed-in user's Graph object at once.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		call("me/" + action, "POST", parameters, listener);
	}

	private void call(String path, String method, Bundle params, DialogListener listener) {
		Bundle values = new Bundle();
		try {
			JSONObject json = new JSONObject(openUrl(path, method, params));
			if (json.has("error")) {
				listener.onFacebookError(new FacebookError(json.optJSONObject("error").optString("message")));
				return;
			}
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.putString(key, json.optString(key));
			}
		} catch (IOException e) {
			listener.onError(new DialogError(e.getMessage()));
			return;
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()));
			return;
		}
		if (values.containsKey("access_token")) {
			accessToken = values.getString("access_token");
		}
		// the feed dialog hands back the new post's id as post_id
		if (values.containsKey("id")) {
			values.putString("post_id", values.getString("id"));
		}
		listener.onComplete(values);
	}

	private String openUrl(String path, String method, Bundle params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (accessToken != null) {
			query.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
		}
		for (String key : params.keySet()) {
			String value = params.getString(key);
			query.append(query.length() > 0 ? "&" : "").append(key).append("=")
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		String url = GRAPH_BASE_URL + path;
		if ("GET".equals(method)) {
			url = url + "?" + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
