/*
 * Checks the friends' timeline tab against the test server. Row 0 of the list is the invite row,
 * and rows from 1 on show the friends' entries, so data item i is drawn in row i + 1. A tapped
 * entry row with an event opens the detail view. A row whose item has no event opens nothing and
 * keeps nothing from the item it showed before. The invite sends a Facebook app request that the
 * server records.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.StubServer;

/**
 * The friends' timeline and the invite.
 */
public class TimelineTest extends AppTest {

	@Test
	public void timelineShowsFriendsEntriesAndOpensThem() {
		startCalendar();
		selectTab(2);
		TimelineActivity timeline = main.timelineActivity;
		ListView list = (ListView) screen().findViewById(R.id.listviewTimeLine);
		JSONArray rows = timeline.timeLine.getDatas();
		int friends = 0;
		// Only entries by users other than the device's user appear on the timeline.
		for (StubServer.Entry entry : server.entries) {
			friends += entry.uid.equals(server.device) ? 0 : 1;
		}
		assertEquals(friends, rows.length());
		JSONObject first = rows.optJSONObject(0);
		JSONObject event = first.optJSONObject("event");
		View row = row(list, 1);
		assertEquals(first.optString("name"), text(row, R.id.fbName));
		assertEquals(event.optString("title"), text(row, R.id.titleItem));
		assertEquals(event.optString("startAt"), text(row, R.id.timeItem));
		ImageView picture = (ImageView) row.findViewById(R.id.imageItem1);
		// The friend's picture has replaced the loading image.
		assertNotEquals(R.drawable.loadingperson_2x, shadowOf(picture.getDrawable()).getCreatedFromResId());

		tap(row);
		assertEquals(TimelineActivity.VIEW_FIXED_INDEX_DETAIL, timeline.vf.getDisplayedChild());
		assertEquals(event.optString("title"), text(timeline.detailView, R.id.txtTitle));
		// The detail button reads "delete" when the entry's added flag is "1", and "add"
		// otherwise.
		String button = "1".equals(first.optString("added")) ? main.getString(R.string.btn_delete_this_schedule) : main.getString(R.string.btn_add_this_schedule);
		assertEquals(button, text(timeline.detailView, R.id.btnAddToMyCal));
		click(timeline.detailView, R.id.btn_goback);
		assertEquals(TimelineActivity.VIEW_FIXED_INDEX_TIMELINE, timeline.vf.getDisplayedChild());
	}

	@Test
	public void aRowOpensOnlyOnATapAndARecycledRowKeepsNothingOfItsLastItem() {
		// the item of a friend's newest entry is gone from the server
		String gone = null;
		// The loop leaves gone set to the item id of the last friend entry in the server's list.
		for (StubServer.Entry entry : server.entries) {
			gone = entry.uid.equals(server.device) ? gone : entry.cid;
		}
		server.items.remove(gone);
		startCalendar();
		selectTab(2);
		TimelineActivity timeline = main.timelineActivity;
		ListView list = (ListView) screen().findViewById(R.id.listviewTimeLine);
		// The entry whose item was removed has no event, and it is the first data item.
		assertNull(timeline.timeLine.getDatas().optJSONObject(0).optJSONObject("event"));
		int shown = 2;
		// shown is a row index, one above its data item. It moves on until its data item has an
		// event.
		while (timeline.timeLine.getDatas().optJSONObject(shown - 1).optJSONObject("event") == null) {
			shown++;
		}
		scrollStart(row(list, shown));
		assertEquals(TimelineActivity.VIEW_FIXED_INDEX_TIMELINE, timeline.vf.getDisplayedChild());

		// A row built for an entry with an event is reused for row 1, whose item has no event. Its
		// title must then be empty.
		View row = list.getAdapter().getView(shown, null, list);
		list.getAdapter().getView(1, row, list);
		assertEquals("", text(row, R.id.titleItem));
		// Tapping a row without an event leaves the timeline in view.
		tap(row);
		assertEquals(TimelineActivity.VIEW_FIXED_INDEX_TIMELINE, timeline.vf.getDisplayedChild());
	}

	@Test
	public void inviteSendsAFacebookAppRequest() {
		startCalendar();
		selectTab(2);
		ListView list = (ListView) screen().findViewById(R.id.listviewTimeLine);
		// Row 0 is the invite row, and tapping it asks to confirm the invite.
		tap(row(list, 0));
		assertEquals(main.getString(R.string.invite_msg), dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The request is sent for the device's user with the app's invite title and message.
		Map<String, String> request = server.appRequests.get(0);
		assertEquals(server.device, request.get("uid"));
		assertEquals(main.getString(R.string.invite_fb_title), request.get("title"));
		assertEquals(main.getString(R.string.invite_fb_msg), request.get("message"));
		assertEquals(main.getString(R.string.invite_msg_sent), dialogMessage());
	}
}
