package com.dranovan.appoi.oauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The part that Google and Twitter sign-in share: the service's sign-in page in a dialog, whose
 * redirect to CALLBACK_URL ends the dialog.
 */
public abstract class OAuth {

	public static final String CALLBACK_URL = "http://localhost/oauth/callback";

	public interface DialogListener {

		public void onComplete(Bundle values);

		public void onOAuthError(OAuthError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/**
	 * Called with the query of the callback, which each service exchanges for its access token
	 * before it tells the listener.
	 */
	protected abstract void onCallback(Bundle values, DialogListener listener);

	protected void dialog(Context context, String url, final DialogListener listener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				Bundle values = new Bundle();
				Uri uri = Uri.parse(url);
				for (String key : uri.getQueryParameterNames()) {
					values.putString(key, uri.getQueryParameter(key));
				}
				// a refused sign-in comes back with "error" (Google) or "denied" (Twitter)
				String error = values.containsKey("error") ? values.getString("error") : values.getString("denied");
				if (error != null) {
					listener.onOAuthError(new OAuthError(error));
				} else {
					onCallback(values, listener);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dialog.dismiss();
				listener.onError(new DialogError(description));
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(url);
		dialog.show();
	}
}
