/*
 * Opens content details from the recommend, calendar and timeline lists and checks their panels,
 * their calendar button, their shares and their map link against the stub server. The first
 * openDetail in a test starts the app and caches the recommend activity in rec; later calls in the
 * same test only switch the list and tap a row. item always holds the JSON of the row opened last,
 * and it is compared with the detail's texts and with the server's records of entries, tweets,
 * feed posts and short links.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranovan.appoi.model.Model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.StubServer;

/**
 * The content detail reached from the lists, its calendar button, its shares and its map; and the
 * result codes of a Twitter share.
 */
public class DetailTest extends AppTest {

	/**
	 * Null when each test starts, because JUnit runs every test on a new instance, so the first
	 * openDetail call starts the app.
	 */
	RecommendActivity rec;
	JSONObject item;

	/**
	 * Opens the detail of a row of one of the recommend tab's lists.
	 */
	private View openDetail(int tabButton, int position) {
		if (rec == null) {
			startCalendar();
			selectTab(1);
			// The tab's activity is the context of the views it inflated into the tab content.
			rec = (RecommendActivity) screen().findViewById(R.id.vfMain).getContext();
		}
		click(rec.findViewById(tabButton));
		ListView list = (ListView) rec.vfListView.getCurrentView();
		// The adapter item and the tapped row share the same position, so item describes the
		// detail that opens.
		item = (JSONObject) list.getAdapter().getItem(position);
		tap(row(list, position));
		return rec.detailView;
	}

	@Test
	public void detailShowsItsTypesPanelPictureAndFans() throws Exception {
		View detail = openDetail(R.id.btnTv, 0);
		assertEquals(item.optString("title"), text(detail, R.id.txtTitle));
		assertEquals(R.drawable.rib_shows_2x, shadowOf(((ImageView) detail.findViewById(R.id.imageItem2)).getDrawable()).getCreatedFromResId());
		assertNotEquals(R.drawable.loadingcontent_2x, shadowOf(((ImageView) detail.findViewById(R.id.imageItem1)).getDrawable()).getCreatedFromResId());
		JSONArray cast = new JSONArray(item.optString("cast"));
		// Cast is stored as a JSON array string. join(",") quotes each name and replace drops the
		// quotes, so ["A","B"] becomes "A,B".
		assertEquals(cast.join(",").replace("\"", ""), text(detail, R.id.txtCast));
		assertEquals(item.optString("link"), text(detail, R.id.txtLink));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detailTv).getVisibility());
		// the users who added it: the signed-in user has this one
		ImageView fan = (ImageView) detail.findViewById(R.id.imageThumbnail1);
		assertNotNull(fan.getDrawable());
		assertNotEquals(R.drawable.loadingperson_2x, shadowOf(fan.getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) detail.findViewById(R.id.imageThumbnail2)).getDrawable());
		// the model's list router gives the same fans
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(Model.KEY_TYPE, Model.TYPE_CAL_FANS);
		params.put(Model.KEY_UID, server.device);
		params.put(Model.KEY_CID, item.optString("id"));
		// The first element of the fans array is the device itself.
		assertEquals(server.device, new Model(main).getDatas(params).optString(0));
		click(detail, R.id.btn_goback);

		openDetail(R.id.btnMusic, 0);
		// The same detail view is reused for every category, and music hides the TV panel.
		assertEquals(View.GONE, detail.findViewById(R.id.detailTv).getVisibility());
		assertEquals(item.optString("artistNames"), text(detail.findViewById(R.id.detailMusic), R.id.txtArtist));
		assertEquals(item.optString("city"), text(detail.findViewById(R.id.detailMusic), R.id.txtAddress));
		click(detail, R.id.btn_goback);
		openDetail(R.id.btnMovie, 0);
		assertEquals(item.optString("summary"), text(detail.findViewById(R.id.detailMovies), R.id.txtInfo));
		click(detail, R.id.btn_goback);
		openDetail(R.id.btnSports, 0);
		assertEquals(R.drawable.rib_sports_2x, shadowOf(((ImageView) detail.findViewById(R.id.imageItem2)).getDrawable()).getCreatedFromResId());
		assertEquals(item.optString("genre"), text(detail.findViewById(R.id.detailSports), R.id.txtItem));
		assertEquals(item.optString("address"), text(detail.findViewById(R.id.detailSports), R.id.txtAddress));
	}

	@Test
	public void addThenDeleteChangesTheCalendar() {
		View detail = openDetail(R.id.btnTv, 1);
		int entries = server.entries.size();
		click(detail, R.id.btnAddToMyCal);
		assertEquals(rec.getString(R.string.add_this_schedule_success), dialogMessage());
		// The new entry is appended, so it sits at the old size.
		StubServer.Entry added = server.entries.get(entries);
		assertEquals(server.device, added.uid);
		assertEquals(item.optString("id"), added.cid);
		assertEquals("shows", added.type);
		assertEquals(item.optString("startAt"), added.startAt);
		answer(android.content.DialogInterface.BUTTON_POSITIVE);
		click(detail, R.id.btn_goback);
		assertEquals(RecommendActivity.VIEW_MAIN_FIEXED_INDEX_LISTVIEW, rec.vfMain.getDisplayedChild());

		// the calendar reloads when next shown
		CalendarActivity cal = main.calendarActivity;
		// The count is taken before the tab switch, because the add only marks the calendar for a
		// reload.
		int count = cal.dailyView.getDatas().getByDay(today()).getCount();
		selectTab(0);
		assertEquals(count + 1, cal.dailyView.getDatas().getByDay(today()).getCount());
		// the second show of the list is today's, like the first
		Gallery days = (Gallery) cal.calDaily.findViewById(R.id.galleryDays);
		tapIn(days, days.getSelectedView());
		ListView schedule = (ListView) cal.calDetail.findViewById(R.id.listviewSchedule);
		int position = 0;
		// Finds the added item by its title, because the schedule may hold other entries of today.
		while (!item.optString("title").equals(text(row(schedule, position), R.id.titleItem))) {
			position++;
		}
		tap(row(schedule, position));
		// The item is now in the calendar, so the same button deletes it.
		click(cal.recommendDetailView, R.id.btnAddToMyCal);
		assertEquals(cal.getString(R.string.delete_this_schedule_success), dialogMessage());
		assertEquals(entries, server.entries.size());
		assertTrue(Config.isRefreshCal_daily);
	}

	@Test
	public void twitterShareNeedsSignInThenPostsOnceWithTheShortLink() throws Exception {
		View detail = openDetail(R.id.btnTv, 0);
		click(detail, R.id.btnShareTwitter);
		// Before sign-in, the share fails as not authorized.
		assertEquals(rec.getString(R.string.share_msg_failed) + ": " + rec.getString(R.string.setting_msg_not_authoried), dialogMessage());

		signIn(R.id.layoutTwitter);
		// Sign-in leaves the settings tab selected, so the recommend tab is selected again.
		selectTab(1);
		click(detail, R.id.btnShareTwitter);
		assertEquals(rec.getString(R.string.share_msg_success), dialogMessage());
		assertEquals(1, server.tweets.size());
		String text = server.tweets.get(0).get("text");
		assertTrue(text.length() <= 140);
		assertTrue(text.startsWith(rec.getString(R.string.share_msg_tweet_show_registered)));
		// The tweet is the fixed text followed by the short link. The link's last path segment is
		// the key into server.shortUrls.
		String shortUrl = text.substring(rec.getString(R.string.share_msg_tweet_show_registered).length());
		assertTrue(server.shortUrls.get(shortUrl.substring(shortUrl.lastIndexOf('/') + 1)).contains("id=" + item.optString("id") + "&type=shows"));

		// A second share from the same detail still reports success, yet the tweet count stays at
		// one.
		click(detail, R.id.btnShareTwitter);
		assertEquals(rec.getString(R.string.share_msg_success), dialogMessage());
		assertEquals(1, server.tweets.size());
	}

	@Test
	public void twitterDuplicateAndRefusedTokenAreToldApart() throws Exception {
		View detail = openDetail(R.id.btnTv, 0);
		signIn(R.id.layoutTwitter);
		selectTab(1);
		click(detail, R.id.btnShareTwitter);
		click(detail, R.id.btn_goback);
		openDetail(R.id.btnTv, 0);
		// Reopening the same item and sharing it again gets the duplicate message, not a new post.
		click(detail, R.id.btnShareTwitter);
		assertEquals(rec.getString(R.string.share_msg_duplicate), dialogMessage());
		assertEquals(1, server.tweets.size());

		// the server no longer knows the token: it is forgotten
		server.reset();
		openDetail(R.id.btnTv, 1);
		click(detail, R.id.btnShareTwitter);
		// A refused token reads as not authorized, and the stored access token is cleared.
		assertEquals(rec.getString(R.string.share_msg_failed) + ": " + rec.getString(R.string.setting_msg_not_authoried), dialogMessage());
		assertNull(com.dranovan.appoi.oauth.TwitterOAuth.getInstance().getOAuthAccessToken());
	}

	@Test
	public void facebookSharePostsTheTextAndShortLinkToTheFeed() {
		View detail = openDetail(R.id.btnTv, 0);
		click(detail, R.id.btnShareFB);
		assertEquals(rec.getString(R.string.share_msg_success), dialogMessage());
		Map<String, String> post = server.feed.get(0);
		assertEquals(server.device, post.get("uid"));
		// "%@" in the text resource is replaced with the item's title.
		assertEquals(rec.getString(R.string.share_msg_fb_post_show_registered).replace("%@", item.optString("title")), post.get("description"));
		String link = post.get("link");
		assertTrue(server.shortUrls.get(link.substring(link.lastIndexOf('/') + 1)).contains("id=" + item.optString("id")));
	}

	@Test
	public void mapOpensTheItemsPosition() {
		View detail = openDetail(R.id.btnMusic, 0);
		click(detail.findViewById(R.id.detailMusic), R.id.btnMap);
		Intent intent = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The map intent's URI ends with the item's latitude and longitude as its center.
		assertTrue(intent.getDataString().endsWith("&center=" + item.optString("lat") + "," + item.optString("lng")));
	}

	@Test
	public void deleteTakesTheEntryThatEachListShows() {
		CalendarActivity cal = startCalendar();
		// timeline: the signed-in user's entry of the same item, by cid, type and start
		selectTab(2);
		TimelineActivity timeline = main.timelineActivity;
		ListView list = (ListView) screen().findViewById(R.id.listviewTimeLine);
		int position = 1;
		// Scans down from position 1 to the first timeline row the user has added.
		while (!"1".equals(((JSONObject) list.getAdapter().getItem(position)).optString("added"))) {
			position++;
		}
		JSONObject event = ((JSONObject) list.getAdapter().getItem(position)).optJSONObject("event");
		int entries = server.entries.size();
		tap(row(list, position));
		click(timeline.detailView, R.id.btnAddToMyCal);
		assertEquals(entries - 1, server.entries.size());
		for (StubServer.Entry entry : myEntries()) {
			assertNotEquals(event.optString("id"), entry.cid);
		}

		// event list: the entry by its id
		selectTab(0);
		click(cal.btnEvent);
		list = (ListView) cal.calEvent.findViewById(R.id.listviewEvent);
		String id = ((JSONObject) list.getAdapter().getItem(0)).optString("id");
		tap(row(list, 0));
		click(cal.recommendDetailView, R.id.btnAddToMyCal);
		// Together with the timeline delete, the server now holds two entries fewer.
		assertEquals(entries - 2, server.entries.size());
		for (StubServer.Entry entry : server.entries) {
			assertNotEquals(id, entry.id);
		}
	}
}
