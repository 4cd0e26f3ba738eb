/*
 * Checks the settings tab against the test server. It covers the sign-in labels, and a privacy
 * switch that sends its state in the background and is turned back when the server does not accept
 * the change. It checks that a Twitter token is kept across a new start. After a Google sign-in,
 * events are counted on each day they cover in both calendar views, and the day detail lists them.
 * Google events are built by the event helper with dateTime values that carry the local time-zone
 * offset.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dranovan.appoi.calender.MonthlyDateDatas;
import com.dranovan.appoi.oauth.GoogleOAuth;
import com.dranovan.appoi.oauth.TwitterOAuth;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The settings tab's labels, privacy switch and sign-ins; and the Google events counted per day.
 */
public class SettingsTest extends AppTest {

	@Test
	public void labelsAndPrivacySwitch() {
		startCalendar();
		selectTab(3);
		String notSignedIn = main.getString(R.string.setting_msg_not_authoried);
		assertEquals(notSignedIn, text(screen(), R.id.textTwitter));
		assertEquals(notSignedIn, text(screen(), R.id.textGoogle));
		ToggleButton privacy = (ToggleButton) screen().findViewById(R.id.btn_privacy);
		// performClick is used instead of the click helper, so the background request is still
		// running and its wait dialog can be seen.
		privacy.performClick();
		// sent in the background, behind the wait dialog
		assertTrue(main.settingsActivity.isShowWaitDialog());
		settle();
		assertFalse(main.settingsActivity.isShowWaitDialog());
		// The server stores the switch as "1" for on and "0" for off, for the device's user.
		assertEquals("1", server.users.get(server.device).open);
		click(privacy);
		assertEquals("0", server.users.get(server.device).open);
		// a change the server did not take is undone
		server.failing.add("/api/user/update");
		click(privacy);
		assertFalse(privacy.isChecked());
		assertEquals("0", server.users.get(server.device).open);
	}

	@Test
	public void twitterSignInKeepsTheToken() throws Exception {
		startCalendar();
		signIn(R.id.layoutTwitter);
		assertEquals(main.getString(R.string.setting_msg_authoried), text(screen(), R.id.textTwitter));
		assertNotNull(TwitterOAuth.getInstance().getOAuthAccessToken());
		// kept across a start
		selectTab(0);
		// A new MainActivity starts after the sign-in, so the label can only read as signed in if
		// the token was kept.
		startMain();
		selectTab(3);
		assertEquals(main.getString(R.string.setting_msg_authoried), text(screen(), R.id.textTwitter));
	}

	@Test
	public void googleSignInCountsTheEventsInBothCalendarViews() throws Exception {
		CalendarActivity cal = startCalendar();
		click(cal.btnMonthly);
		// Before the Google sign-in, today has no Google events.
		assertEquals(0, cal.monthlyView.getDatas().getByDay(today()).getGoogleCount());
		click(cal.btnDaily);
		signIn(R.id.layoutGoogle);
		assertEquals(main.getString(R.string.setting_msg_authoried), text(screen(), R.id.textGoogle));
		selectTab(0);
		Gallery days = (Gallery) cal.calDaily.findViewById(R.id.galleryDays);
		// The hint2 view of the selected day shows that the day has Google events.
		assertEquals(View.VISIBLE, days.getSelectedView().findViewById(R.id.hint2).getVisibility());
		click(cal.btnMonthly);
		// Leaving the calendar tab and coming back makes the monthly view take in the Google
		// counts.
		selectTab(3);
		selectTab(0);
		assertTrue(cal.monthlyView.getDatas().getByDay(today()).getGoogleCount() > 0);
	}

	@Test
	public void googleEventsAreCountedOnEveryDayTheySpan() throws Exception {
		Calendar month = Calendar.getInstance();
		// ym is the "year-month-" prefix of the current month. Calendar.add rolls December over to
		// January of the next year for next.
		String ym = String.format("%tY-%<tm-", month);
		month.add(Calendar.MONTH, 1);
		String next = String.format("%tY-%<tm-", month);
		// Every calendar on the server is emptied, so the counts below come only from the three
		// events added next.
		for (List<JSONObject> events : server.events.values()) {
			events.clear();
		}
		List<JSONObject> events = server.events.values().iterator().next();
		// This event runs from 22:00 on day 3 to 01:00 on day 5, so it counts on days 3, 4 and 5.
		events.add(event("span", ym + "03T22:00:00", ym + "05T01:00:00"));
		// An event that ends exactly at midnight counts on day 8 only, not on day 9.
		events.add(event("midnight", ym + "08T10:00:00", ym + "09T00:00:00"));
		events.add(event("later", next + "01T10:00:00", next + "01T11:00:00"));

		CalendarActivity cal = startCalendar();
		signIn(R.id.layoutGoogle);
		selectTab(0);
		MonthlyDateDatas datas = cal.dailyView.getDatas();
		// expected is indexed by day. Index 0 is unused, which is why the loop starts at 1.
		int[] expected = { 0, 0, 0, 1, 1, 1, 0, 0, 1, 0 };
		for (int day = 1; day < expected.length; day++) {
			assertEquals("day " + day, expected[day], datas.getByDay(day).getGoogleCount());
		}
		assertEquals("[span]", datas.getByDay(4).googleCalendarIds.toString());

		// the day detail lists the Google event with its time and icon
		Gallery days = (Gallery) cal.calDaily.findViewById(R.id.galleryDays);
		days.setSelection(3);
		settle();
		tapIn(days, days.getSelectedView());
		ListView schedule = (ListView) cal.calDetail.findViewById(R.id.listviewSchedule);
		// The Google event is the last row of the schedule.
		View row = row(schedule, schedule.getAdapter().getCount() - 1);
		assertEquals("span", text(row, R.id.titleItem));
		assertEquals("22:00", text(row, R.id.txtTimeBegin));
		assertEquals(R.drawable.google_calendar, shadowOf(((ImageView) row.findViewById(R.id.imageItem)).getDrawable()).getCreatedFromResId());

		// a token the server no longer knows is forgotten
		server.reset();
		click(cal.calDetail, R.id.btn_goback);
		click(cal.calDaily, R.id.btnNaviDown);
		assertFalse(GoogleOAuth.getInstance().isLoginOK());
	}

	private static JSONObject event(String id, String start, String end) throws Exception {
		// %tz gives the offset as +hhmm. A colon is put in after the hours, so "-0500" becomes
		// "-05:00" as the dateTime format needs.
		String offset = String.format("%tz", Calendar.getInstance());
		offset = offset.substring(0, 3) + ":" + offset.substring(3);
		return new JSONObject().put("id", id).put("summary", id)
				.put("start", new JSONObject().put("dateTime", start + offset))
				.put("end", new JSONObject().put("dateTime", end + offset));
	}
}
