package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

public class StartTabsTest extends AppTest {

	@Test
	public void startShowsCalendarAndAsksForGps() {
		startMain();
		assertNotNull(main.calendarActivity);
		assertEquals(4, main.getTabWidget().getTabCount());
		AlertDialog dialog = latestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		TextView title = (TextView) main.calendarActivity.calDaily.findViewById(R.id.txtCalTitle);
		System.out.println("TITLE " + title.getText());
		System.out.println("GPS " + server.users.get("100001").gpsLat);
	}
}
