package com.dranovan.appoi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StubServer;

/**
 * Starts the stub server and MainActivity the way the host does, and acts as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;
	protected MainActivity main;

	@Before
	public void startServer() {
		Application app = RuntimeEnvironment.getApplication();
		server = StubServer.start(Uri.parse(app.getString(R.string.remote_url)).getPort());
		server.reset();
		Config.isRefreshCal_daily = false;
		Config.isRefreshCal_monthly = false;
	}

	/**
	 * Plays the device (location permission and a last known GPS position), starts MainActivity
	 * and lets it settle.
	 */
	protected MainActivity startMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the user's finger: the window is in touch mode, so no list row is selected
		ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
				ClassParameter.from(boolean.class, true));
		settle();
		return main;
	}

	/**
	 * Runs the main looper until neither it nor the background loads have had anything to do for
	 * half a second (at most 20 s).
	 */
	protected static void settle() {
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end;) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static int today() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The server's items of that day ("yyyy-MM-dd"), in time order.
	 */
	protected List<JSONObject> itemsOn(String date) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject item : server.items.values()) {
			if (item.optString("startAt").startsWith(date)) {
				items.add(item);
			}
		}
		return items;
	}

	protected List<StubServer.Entry> myEntries() {
		List<StubServer.Entry> entries = new ArrayList<StubServer.Entry>();
		for (StubServer.Entry entry : server.entries) {
			if (entry.uid.equals(server.device)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * A finger down and up on the middle of the child, sent to its parent.
	 */
	protected static void tapIn(ViewGroup parent, View child) {
		long now = SystemClock.uptimeMillis();
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Signs in from the settings row (R.id.layoutTwitter or R.id.layoutGoogle) as the user would:
	 * the sign-in page's Allow link leads to the redirect, which the dialog's WebView is given.
	 */
	protected void signIn(int row) throws IOException {
		selectTab(3);
		click(screen(), row);
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(get(shadowOf(web).getLastLoadedUrl()));
		allow.find();
		HttpURLConnection conn = (HttpURLConnection) new URL(allow.group(1)).openConnection();
		conn.setInstanceFollowRedirects(false);
		String redirect = conn.getHeaderField("Location");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		settle();
	}

	/**
	 * The first view of that class in the tree.
	 */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String get(String url) throws IOException {
		Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		String text = in.next();
		in.close();
		return text;
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Starts MainActivity and answers the GPS prompt with OK, which loads the daily view.
	 */
	protected CalendarActivity startCalendar() {
		startMain();
		answer(DialogInterface.BUTTON_POSITIVE);
		return main.calendarActivity;
	}

	/**
	 * Clicks a button of the open dialog.
	 */
	protected static void answer(int button) {
		latestDialog().getButton(button).performClick();
		settle();
	}

	protected static String dialogMessage() {
		return String.valueOf(shadowOf(latestDialog()).getMessage());
	}

	protected void selectTab(int index) {
		main.getTabWidget().getChildTabViewAt(index).performClick();
		settle();
	}

	/**
	 * The content of the selected tab.
	 */
	protected View screen() {
		return main.getTabHost().getCurrentView();
	}

	protected static void click(View view) {
		view.performClick();
		settle();
	}

	protected static void click(View root, int id) {
		click(root.findViewById(id));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The row shown at the list's position (headers counted).
	 */
	protected static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * A finger down on the view, then the cancel that a list sends when it takes the gesture over
	 * as a scroll.
	 */
	protected static void scrollStart(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 8, 0));
		settle();
	}

	/**
	 * Waits (at most 5 s) until a background load has posted its result to the main looper, and
	 * runs nothing.
	 */
	protected static void awaitPost() {
		long end = System.currentTimeMillis() + 5000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A finger down and up on the view, as the app's row touch listeners read a tap.
	 */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
	}
}
