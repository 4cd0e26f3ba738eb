/*
 * Signs the user in to Twitter and posts status updates. login builds a client without a token,
 * gets a request token bound to CALLBACK_URL and shows the authorize page in the dialog of OAuth.
 * onCallback then trades that request token and the redirect's verifier for an access token and
 * saves both parts. The twitter and requestToken fields carry state from login to onCallback, so a
 * successful login on this instance must come first. updateStatus rebuilds a client from the saved
 * token on each call.
 */
package com.dranovan.appoi.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dranovan.appoi.Config;
import com.dranovan.appoi.R;
import com.dranovan.appoi.tool.PropertiesTool;
import com.dranovan.appoi.tool.StringTool;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth 1.0a through twitter4j) and status updates. The access token is kept in
 * PropertiesTool, so it outlasts a restart.
 */
public class TwitterOAuth extends OAuth {

	static final String CONSUMER_KEY = "android-consumer-key";
	static final String CONSUMER_SECRET = "android-consumer-secret";
	static final String KEY_TOKEN = "twitterAccessToken";
	static final String KEY_TOKEN_SECRET = "twitterAccessTokenSecret";

	private static TwitterOAuth instance;

	/**
	 * Set by login and read by onCallback.
	 */
	private Twitter twitter;
	private RequestToken requestToken;

	public static TwitterOAuth getInstance() {
		if (instance == null) {
			instance = new TwitterOAuth();
		}
		return instance;
	}

	/**
	 * Every endpoint comes from the configured base URL; without a token the client can only take
	 * the sign-in steps.
	 */
	private Twitter createTwitter(AccessToken token) {
		String url = Config.getString(R.string.twitter_url);
		ConfigurationBuilder cb = new ConfigurationBuilder()
				.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.setOAuthRequestTokenURL(url + "oauth/request_token")
				.setOAuthAccessTokenURL(url + "oauth/access_token")
				.setRestBaseURL(url + "1.1/");
		if (token != null) {
			cb.setOAuthAccessToken(token.getToken()).setOAuthAccessTokenSecret(token.getTokenSecret());
		}
		return new TwitterFactory(cb.build()).getInstance();
	}

	public void login(Activity activity, DialogListener listener) {
		twitter = createTwitter(null);
		try {
			// Binding the request token to CALLBACK_URL makes the service redirect there with
			// oauth_verifier, which the dialog catches.
			requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
		} catch (TwitterException e) {
			Log.e("TwitterOAuth", "request token", e);
			// Reported as a dialog error since no page was shown.
			listener.onError(new DialogError(e.getMessage()));
			return;
		}
		// the token's own getAuthorizationURL() names twitter.com whatever the configuration says
		dialog(activity, Config.getString(R.string.twitter_url) + "oauth/authorize?oauth_token=" + requestToken.getToken(), listener);
	}

	@Override
	protected void onCallback(Bundle values, DialogListener listener) {
		try {
			AccessToken token = twitter.getOAuthAccessToken(requestToken, values.getString("oauth_verifier"));
			PropertiesTool.getInstance().setValue(KEY_TOKEN, token.getToken());
			PropertiesTool.getInstance().setValue(KEY_TOKEN_SECRET, token.getTokenSecret());
			// Both parts are written to the file, so the token outlasts a restart.
			PropertiesTool.getInstance().save();
		} catch (TwitterException e) {
			Log.e("TwitterOAuth", "access token", e);
			listener.onOAuthError(new OAuthError(e.getMessage()));
			return;
		}
		listener.onComplete(values);
	}

	/**
	 * The kept token, or null before a sign-in.
	 */
	public AccessToken getOAuthAccessToken() {
		String token = PropertiesTool.getInstance().getValue(KEY_TOKEN);
		if (StringTool.isEmpty(token)) {
			return null;
		}
		// The secret is read without a check; only an empty token counts as signed out.
		return new AccessToken(token, PropertiesTool.getInstance().getValue(KEY_TOKEN_SECRET));
	}

	public void clearAccessToken() {
		// Emptied rather than removed; getValue reads "" either way, so getOAuthAccessToken then
		// returns null.
		PropertiesTool.getInstance().setValue(KEY_TOKEN, "");
		PropertiesTool.getInstance().setValue(KEY_TOKEN_SECRET, "");
		PropertiesTool.getInstance().save();
	}

	/**
	 * 0 on success, -3 for a duplicate status, -1 without a token, -2 when Twitter cannot be
	 * reached, else the HTTP status (401 for a refused token).
	 */
	public int updateStatus(String text) {
		AccessToken token = getOAuthAccessToken();
		if (token == null) {
			return -1;
		}
		try {
			createTwitter(token).updateStatus(text);
			return 0;
		} catch (TwitterException e) {
			Log.e("TwitterOAuth", "update status", e);
			// Twitter's error 187 marks a duplicate status, and is checked before the network and
			// status cases.
			if (e.getErrorCode() == 187) {
				return -3;
			}
			// A network failure gives -2 in place of any status code.
			return e.isCausedByNetworkIssue() ? -2 : e.getStatusCode();
		}
	}
}
