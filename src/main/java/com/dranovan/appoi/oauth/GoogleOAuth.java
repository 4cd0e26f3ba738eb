/*
 * Signs the user in to Google and counts their calendar events by day. authorize opens the
 * code-grant page in the dialog of OAuth, whose redirect brings the code to onCallback. onCallback
 * posts it to the token endpoint and stores the access token through PropertiesTool, which
 * isLoginOK then reads. queryAllCalendarDateSpanCount uses that token to list the calendars, fetch
 * each one's events in the window and pass every event to addEvent, which fills a CalendarResult.
 * A PropertiesTool must have been created before any call, as its getInstance returns null until
 * then.
 */
package com.dranovan.appoi.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dranovan.appoi.Config;
import com.dranovan.appoi.R;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.tool.PropertiesTool;
import com.dranovan.appoi.tool.StringTool;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in (OAuth 2, authorization code) and the counts of the user's Google Calendar events.
 * The access token is kept in PropertiesTool, so it outlasts a restart.
 */
public class GoogleOAuth extends OAuth {

	static final String CLIENT_ID = "android-calendar-client";
	static final String CLIENT_SECRET = "android-calendar-secret";
	static final String SCOPE = "https://www.googleapis.com/auth/calendar.readonly";
	static final String KEY_ACCESS_TOKEN = "googleAccessToken";
	/**
	 * Used with DateTool both to write timeMin and timeMax and to read the "dateTime" values the
	 * API sends back.
	 */
	static final String RFC3339 = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private static GoogleOAuth instance;

	/**
	 * Created lazily on the first call and then shared.
	 */
	public static GoogleOAuth getInstance() {
		if (instance == null) {
			instance = new GoogleOAuth();
		}
		return instance;
	}

	/**
	 * Keyed by day of month: spanCount holds the number of events on that day and datas their
	 * ids; events holds each event by id.
	 */
	public static class CalendarResult {
		/**
		 * Keys are only the day of month, so days of different months with the same number share
		 * one key; an event spanning three days adds 1 under each of three keys.
		 */
		public HashMap<Integer, Integer> spanCount = new HashMap<Integer, Integer>();
		public HashMap<Integer, List<String>> datas = new HashMap<Integer, List<String>>();
		public HashMap<String, JSONObject> events = new HashMap<String, JSONObject>();
	}

	public void authorize(Activity activity, DialogListener listener) {
		// The redirect_uri here must match the one posted at token exchange; it is encoded here
		// because it sits in a query string, while readPostData form-encodes it there.
		String url = activity.getString(R.string.google_oauth_url) + "o/oauth2/auth?response_type=code"
				+ "&client_id=" + CLIENT_ID
				+ "&redirect_uri=" + URLEncoder.encode(CALLBACK_URL)
				+ "&scope=" + URLEncoder.encode(SCOPE);
		dialog(activity, url, listener);
	}

	@Override
	protected void onCallback(Bundle values, DialogListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// If the redirect carried no code this is null, and JSONUtils sends it as an empty value.
		params.put("code", values.getString("code"));
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		params.put("redirect_uri", CALLBACK_URL);
		params.put("grant_type", "authorization_code");
		try {
			// A non-2xx answer throws JSONRequestException and a body without access_token throws
			// JSONException; either way the catch below reports an OAuth error and onComplete is
			// not called.
			String res = JSONUtils.readPostData(Config.getString(R.string.google_oauth_url) + "o/oauth2/token", params);
			setAccessToken(new JSONObject(res).getString("access_token"));
		} catch (Exception e) {
			Log.e("GoogleOAuth", "token", e);
			// String.valueOf turns a null message into the text "null".
			listener.onOAuthError(new OAuthError(String.valueOf(e.getMessage())));
			return;
		}
		// The listener gets the redirect's query values, not the token.
		listener.onComplete(values);
	}

	public boolean isLoginOK() {
		// getValue gives "" for an unset key, so a token never stored and one cleared after a 401
		// both read as signed out.
		return !StringTool.isEmpty(PropertiesTool.getInstance().getValue(KEY_ACCESS_TOKEN));
	}

	private void setAccessToken(String token) {
		PropertiesTool.getInstance().setValue(KEY_ACCESS_TOKEN, token);
		// setValue only changes the in-memory settings; save writes them to the file so the token
		// outlasts a restart.
		PropertiesTool.getInstance().save();
	}

	/**
	 * Counts the events of all the user's calendars from the first day 00:00:00 to the last day
	 * 23:59:59; an event is counted on every day it spans. Without a token nothing is asked and
	 * the result is empty; a refused token is forgotten.
	 */
	public CalendarResult queryAllCalendarDateSpanCount(int year1, int month1, int day1, int year2, int month2, int day2) {
		// Returned in every case; if a request fails partway, the events added so far are kept.
		CalendarResult result = new CalendarResult();
		if (!isLoginOK()) {
			return result;
		}
		Date begin = DateTool.getBeginDate(year1, month1, day1);
		Date end = DateTool.getEndDate(year2, month2, day2);
		String url = Config.getString(R.string.google_api_url) + "calendar/v3/";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_token", PropertiesTool.getInstance().getValue(KEY_ACCESS_TOKEN));
		try {
			JSONArray calendars = new JSONObject(JSONUtils.readGetData(url + "users/me/calendarList", params)).optJSONArray("items");
			// Added only after the calendar list is fetched, so that request carries just the
			// token, while each events request carries the window too.
			params.put("timeMin", DateTool.formatDate(begin, RFC3339));
			params.put("timeMax", DateTool.formatDate(end, RFC3339));
			// Makes the API return each occurrence of a recurring event separately, each with its
			// own start and end.
			params.put("singleEvents", "true");
			for (int i = 0; calendars != null && i < calendars.length(); i++) {
				// Encoded because the id becomes a segment of the URL path.
				String calendarId = URLEncoder.encode(calendars.getJSONObject(i).getString("id"));
				JSONArray items = new JSONObject(JSONUtils.readGetData(url + "calendars/" + calendarId + "/events", params)).optJSONArray("items");
				for (int j = 0; items != null && j < items.length(); j++) {
					addEvent(result, items.getJSONObject(j), begin, end);
				}
			}
		} catch (JSONUtils.JSONRequestException e) {
			Log.e("GoogleOAuth", "query", e);
			// Only a 401 forgets the token; any other failure is just logged, and the calendars
			// not yet read are skipped.
			if (e.getStatusCode() == 401) {
				setAccessToken("");
			}
		} catch (Exception e) {
			Log.e("GoogleOAuth", "query", e);
		}
		return result;
	}

	/**
	 * A missing "start", "end" or "id" throws and aborts the whole query in the caller.
	 */
	private void addEvent(CalendarResult result, JSONObject item, Date begin, Date end) throws JSONException, ParseException {
		Date start = parseTime(item.getJSONObject("start"));
		Date stop = parseTime(item.getJSONObject("end"));
		String id = item.getString("id");
		JSONObject event = new JSONObject();
		event.put("startAt", DateTool.formatDate(start, "yyyy-MM-dd'T'HH:mm:ss"));
		event.put("endAt", DateTool.formatDate(stop, "yyyy-MM-dd'T'HH:mm:ss"));
		event.put("title", item.optString("summary"));
		// Marks the event's origin for whoever reads events.
		event.put("appoiDataType", "googleCal");
		result.events.put(id, event);

		// the end is exclusive: an event that ends at 00:00 does not reach that day
		Calendar day = Calendar.getInstance();
		// Counting begins at the event's start, clamped to the window's start when the event began
		// earlier.
		day.setTime(start.after(begin) ? start : begin);
		// Example: an event from Monday 10:00 to Wednesday 00:00 gives last Tuesday 23:59:59.999,
		// so Monday and Tuesday are counted and Wednesday is not; an all-day event ending on the
		// following date counts on one day.
		Date last = new Date(Math.min(stop.getTime() - 1, end.getTime()));
		while (!day.getTime().after(last)) {
			int d = day.get(Calendar.DAY_OF_MONTH);
			Integer count = result.spanCount.get(d);
			result.spanCount.put(d, count == null ? 1 : count + 1);
			if (!result.datas.containsKey(d)) {
				result.datas.put(d, new ArrayList<String>());
			}
			result.datas.get(d).add(id);
			// Step to the next day and reset to midnight, since the first day may have started
			// mid-day.
			day.add(Calendar.DATE, 1);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
		}
	}

	/**
	 * A timed event has "dateTime", an all-day one only "date".
	 */
	private Date parseTime(JSONObject time) throws ParseException {
		if (time.has("dateTime")) {
			return DateTool.parse(time.optString("dateTime"), RFC3339);
		}
		return DateTool.parse(time.optString("date"), "yyyy-MM-dd");
	}
}
