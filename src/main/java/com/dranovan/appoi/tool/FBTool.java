/*
 * Signs the user in to Facebook, reads their id and friends, and opens the feed and app-request
 * dialogs of the Facebook SDK. The constructor points the SDK at the configured graph URL, creates
 * the Facebook object and makes this object what getInstance returns. login asks for
 * publish_stream and, after the sign-in, requests "me" to learn the uid before telling the
 * LoginCallBack. share and invite open SDK dialogs whose answer a ResultListener turns into an
 * alert.
 */
package com.dranovan.appoi.tool;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dranovan.appoi.R;
import com.dranovan.appoi.view.DialogTool;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook sign-in, the signed-in user's id and friends, and the feed and app-request dialogs.
 */
public class FBTool {

	static final String APP_ID = "android-app-id";
	/**
	 * The permission asked for at login.
	 */
	static final String[] PERMISSIONS = { "publish_stream" };

	private static FBTool instance;

	public Facebook facebook;

	Activity activity;
	LoginCallBack callBack;
	/**
	 * Set only when login's "me" request succeeds; null before that, and unchanged when it fails.
	 */
	String uid;

	public interface LoginCallBack {

		public void fbLoginSuccess();

		public void fbLoginError();

		public void fbLoginCancel();
	}

	public FBTool(Activity activity, LoginCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
		// A static field of the SDK, so it holds for every Facebook object in the process; it is
		// set before this one is created.
		Facebook.GRAPH_BASE_URL = activity.getString(R.string.facebook_url);
		facebook = new Facebook(APP_ID);
		// getInstance returns null until the first construction, then the most recently
		// constructed object.
		instance = this;
	}

	public static FBTool getInstance() {
		return instance;
	}

	/**
	 * After the sign-in the user's id is read from "me"; the callback hears of it only then.
	 */
	public void login() throws JSONException {
		facebook.authorize(activity, PERMISSIONS, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				try {
					// A blocking request whose JSON text must hold "id"; any failure here ends in
					// fbLoginError instead of success.
					uid = new JSONObject(facebook.request("me")).getString("id");
				} catch (Exception e) {
					Log.e("FBTool", "me", e);
					callBack.fbLoginError();
					return;
				}
				callBack.fbLoginSuccess();
			}

			public void onFacebookError(FacebookError e) {
				Log.e("FBTool", "login", e);
				callBack.fbLoginError();
			}

			public void onError(DialogError e) {
				Log.e("FBTool", "login", e);
				callBack.fbLoginError();
			}

			public void onCancel() {
				callBack.fbLoginCancel();
			}
		});
	}

	public String getUid() {
		return uid;
	}

	public String getFriends() throws IOException {
		// Returns the raw response text, left for the caller to parse.
		return facebook.request("me/friends");
	}

	/**
	 * ref and picture are sent only when not null; the other four are always put.
	 */
	public void share(Activity activity, String name, String link, String caption, String description, String ref, String picture) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("description", description);
		if (ref != null) {
			params.putString("ref", ref);
		}
		if (picture != null) {
			params.putString("picture", picture);
		}
		// The share counts as done when the answer holds "post_id".
		facebook.dialog(activity, "feed", params, new ResultListener(activity, "post_id", R.string.share_msg_success, R.string.share_msg_failed));
	}

	public void invite(Activity activity, List<String> ids) {
		Bundle params = new Bundle();
		params.putString("title", activity.getString(R.string.invite_fb_title));
		params.putString("message", activity.getString(R.string.invite_fb_msg));
		// The ids are joined with commas; an empty list gives an empty "to".
		params.putString("to", TextUtils.join(",", ids));
		// Success is judged by a "request" key; failure reuses the share's failure message.
		facebook.dialog(activity, "apprequests", params, new ResultListener(activity, "request", R.string.invite_msg_sent, R.string.share_msg_failed));
	}

	/**
	 * Tells the user whether the dialog's answer holds resultKey; a cancel says nothing.
	 */
	static class ResultListener implements Facebook.DialogListener {
		Activity activity;
		String resultKey;
		int successMsg;
		int failedMsg;

		ResultListener(Activity activity, String resultKey, int successMsg, int failedMsg) {
			this.activity = activity;
			this.resultKey = resultKey;
			this.successMsg = successMsg;
			this.failedMsg = failedMsg;
		}

		public void onComplete(Bundle values) {
			// An answer without resultKey counts as failure.
			int msg = values.getString(resultKey) != null ? successMsg : failedMsg;
			new DialogTool(activity).alert("", activity.getString(msg));
		}

		public void onFacebookError(FacebookError e) {
			Log.e("FBTool", resultKey, e);
			new DialogTool(activity).alert("", activity.getString(failedMsg));
		}

		public void onError(DialogError e) {
			Log.e("FBTool", resultKey, e);
			new DialogTool(activity).alert("", activity.getString(failedMsg));
		}

		/**
		 * A cancel shows nothing.
		 */
		public void onCancel() {
		}
	}
}
