/*
 * Checks MainActivity's start against the test server. The start signs in the device's user and
 * adds four tabs with child activities. It asks for GPS consent before the daily view loads, and
 * remembers the answer for later starts. With consent, the position is sent once and location
 * updates then stop. Changing tabs sets the footer background and refreshes the chosen tab. A
 * cancelled or failed sign-in finishes the activities and ends the process; a SecurityManager
 * turns that System.exit into an exception.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.ViewFlipper;

import com.dranovan.appoi.tool.PropertiesTool;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/**
 * The start, the GPS consent, the tab changes and the sign-in failure.
 */
public class StartTabsTest extends AppTest {

	@Test
	public void startSignsInAddsTabsAndAsksForGpsBeforeTheDailyView() {
		startMain();
		assertEquals(4, main.getTabWidget().getTabCount());
		// "calender" is the tag the code uses for the calendar tab.
		assertEquals("calender", main.getTabHost().getCurrentTabTag());
		assertSame(main, main.calendarActivity.getParent());
		// FBTool is signed in as the device's user on the server.
		assertEquals(server.device, com.dranovan.appoi.tool.FBTool.getInstance().getUid());
		assertTrue(latestDialog().isShowing());
		assertEquals(main.getString(R.string.gps_msg_sent), dialogMessage());
		// The daily view has no data until the GPS question is answered.
		assertNull(main.calendarActivity.dailyView.getDatas());

		// Answering OK loads the daily view.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(main.calendarActivity.dailyView.getDatas());
		selectTab(2);
		selectTab(3);
		assertSame(main, main.timelineActivity.getParent());
		assertSame(main, main.settingsActivity.getParent());
	}

	@Test
	public void gpsOkIsKeptAndSendsThePosition() {
		startCalendar();
		// The consent is stored as the string "true" in the app's properties.
		assertEquals("true", PropertiesTool.getInstance().getValue("isSendGPSInfo"));
		StubServer.User user = server.users.get(server.device);
		assertEquals("35.5", user.gpsLat);
		assertEquals("139.25", user.gpsLon);
	}

	@Test
	public void gpsWithoutAPositionSendsTheFirstFixThenStopsListening() {
		Application app = RuntimeEnvironment.getApplication();
		// Permission is granted and the GPS provider is enabled, so the app listens for a fix
		// itself instead of using a known position.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The controller is kept so this activity can be paused, stopped and destroyed before any
		// fix arrives.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		main = first.get();
		settle();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		// closed before a fix
		first.pause().stop().destroy();
		// Destroying the activity removes its location listener.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

		// A new start registers a listener again without an answer from the user, because the
		// consent was stored.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		fix.setTime(System.currentTimeMillis());
		// The first fix is sent to the server, and the listener is removed after it.
		shadowOf(lm).simulateLocation(fix);
		settle();
		assertEquals("35.5", server.users.get(server.device).gpsLat);
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void gpsCancelSendsNothingAndALaterStartAsksNoMore() {
		startMain();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancel is stored as "false", no position is sent, and the daily view still loads.
		assertEquals("false", PropertiesTool.getInstance().getValue("isSendGPSInfo"));
		assertNull(server.users.get(server.device).gpsLat);
		assertNotNull(main.calendarActivity.dailyView.getDatas());

		// The old dialogs are cleared, so dialogMessage can only read a dialog shown by the new
		// start.
		ShadowAlertDialog.reset();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertFalse(main.getString(R.string.gps_msg_sent).equals(dialogMessage()));
		assertNotNull(again.calendarActivity.dailyView.getDatas());
	}

	@Test
	public void tabChangeSetsFooterAndRefreshesEachTab() {
		CalendarActivity cal = startCalendar();
		TabWidget footer = main.getTabWidget();
		int[] footers = { R.drawable.footer_cal_2x, R.drawable.footer_rec_2x, R.drawable.footer_fri_2x, R.drawable.footer_set_2x };
		// The loop runs from 3 down to 0, so every selection changes the tab, ending on the
		// calendar tab.
		for (int i = 3; i >= 0; i--) {
			selectTab(i);
			assertEquals(footers[i], shadowOf(footer.getBackground()).getCreatedFromResId());
		}

		selectTab(2);
		ListView timeline = (ListView) screen().findViewById(R.id.listviewTimeLine);
		// The timeline shows rows beyond the first one, row 0.
		assertTrue(timeline.getAdapter().getCount() > 1);

		// the calendar reloads only when a change flagged it
		int count = cal.dailyView.getDatas().getByDay(today()).getCount();
		assertTrue(count > 0);
		// All entries are removed from the server. A reload would therefore show a count of 0 on
		// today.
		server.entries.clear();
		selectTab(0);
		assertEquals(count, cal.dailyView.getDatas().getByDay(today()).getCount());
		selectTab(3);
		// Setting isRefreshCal_daily marks the calendar as changed, so the next selection reloads
		// it.
		Config.isRefreshCal_daily = true;
		selectTab(0);
		assertEquals(0, cal.dailyView.getDatas().getByDay(today()).getCount());

		ViewFlipper settings = (ViewFlipper) main.settingsActivity.findViewById(R.id.vfSetting);
		// Selecting the settings tab puts its flipper back on the main settings view.
		settings.setDisplayedChild(SettingsActivity.VIEW_FIXED_INDEX_SETTINGS_GOOGLE);
		selectTab(3);
		assertEquals(SettingsActivity.VIEW_FIXED_INDEX_SETTINGS_MAIN, settings.getDisplayedChild());
		assertEquals(main.getString(R.string.setting_msg_not_authoried), text(screen(), R.id.textTwitter));
	}

	@Test
	public void signInFailureOrCancelFinishesTheTabsAndExits() {
		startCalendar();
		selectTab(3);
		SecurityManager before = System.getSecurityManager();
		// System.exit is turned into an exception that carries the exit status, so the test keeps
		// running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Every other permission check is allowed, so the test runs as it would without this
			// manager.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		MainActivity failed = null;
		try {
			try {
				// Cancelling the Facebook sign-in exits with status 0.
				main.fbLoginCancel();
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			// no user signed in on the device: the sign-in itself fails
			server.device = null;
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
			// The activity is kept before create, because create ends in the exception and returns
			// nothing.
			failed = controller.get();
			try {
				controller.create();
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
		} finally {
			// The earlier manager is put back even if an assertion fails.
			System.setSecurityManager(before);
		}
		assertTrue(main.calendarActivity.isFinishing());
		assertTrue(main.settingsActivity.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(failed.isFinishing());
	}
}
