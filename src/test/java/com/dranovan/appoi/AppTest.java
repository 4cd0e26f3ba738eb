package com.dranovan.appoi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
		settle();
		return main;
	}

	/**
	 * Runs the main looper until nothing has happened on it for half a second, the background
	 * loads included.
	 */
	protected static void settle() {
		for (int quiet = 0; quiet < 10;) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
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
