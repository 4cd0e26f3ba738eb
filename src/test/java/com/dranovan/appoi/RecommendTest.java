/*
 * Drives the recommend tab against the test server through AppTest's helpers. The first page of a
 * list loads when that list is first shown. Scrolling to the loading footer asks for the next
 * page, and a refresh reloads the list from the server. A tapped row opens the detail view in
 * vfMain. The tests read the activity's fields (tv, music, vfListView, vfMain, detailView)
 * directly. Between steps they change the server's items and failing set, then check how the
 * screen responds.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranovan.appoi.common.ListViewAdapter;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The recommend tab's four lists, their pages, refresh and empty message, and the detail and back.
 */
public class RecommendTest extends AppTest {

	@Test
	public void listsPageLoadOnFirstSelectionRefreshAndOpenTheDetail() {
		startCalendar();
		selectTab(1);
		View page = screen();
		RecommendActivity rec = (RecommendActivity) page.findViewById(R.id.vfMain).getContext();
		ListView tv = (ListView) page.findViewById(R.id.listviewTv);
		// The first page holds 20 rows, and the loading footer shows that more may follow.
		assertEquals(20, rec.tv.getAdapter().getCount());
		assertEquals(1, tv.getFooterViewsCount());
		scrollToFooter(tv);
		// A total above 20 but below 40 means a second page arrived and it was shorter than a full
		// page.
		assertTrue(rec.tv.getAdapter().getCount() > 20);
		// a short page is the last: the loading footer goes
		assertTrue(rec.tv.getAdapter().getCount() < 40);
		assertEquals(0, tv.getFooterViewsCount());

		ListView music = (ListView) page.findViewById(R.id.listviewMusic);
		// The music list has no adapter until its button is pressed, so its first page loads only
		// when it is first selected.
		assertNull(music.getAdapter());
		click(page, R.id.btnMusic);
		assertSame(music, rec.vfListView.getCurrentView());
		int count = rec.music.getAdapter().getCount();
		assertTrue(count > 0);
		// The first music item is removed from the server, so a refresh from the server must show
		// one row less.
		server.items.remove(rec.music.getAdapter().getDatas().optJSONObject(0).optString("id"));
		click(page, R.id.btn_refresh);
		assertEquals(count - 1, rec.music.getAdapter().getCount());

		// Items are removed through the iterator, so the server's map is not changed while the
		// loop walks it.
		Iterator<JSONObject> items = server.items.values().iterator();
		while (items.hasNext()) {
			if ("sports".equals(items.next().optString("contentType"))) {
				items.remove();
			}
		}
		click(page, R.id.btnSports);
		ListView sports = (ListView) page.findViewById(R.id.listviewSports);
		// The empty message is shown as a row tagged listitem_empty.
		View empty = sports.findViewWithTag("listitem_empty");
		assertEquals(rec.getString(R.string.msgEmptyList), text(empty, R.id.message));

		click(page, R.id.btnTv);
		// The list goes back to the top and settles, so row 0 is laid out before it is tapped.
		tv.setSelection(0);
		settle();
		ListViewAdapter before = rec.tv.getAdapter();
		JSONObject first = before.getDatas().optJSONObject(0);
		tap(row(tv, 0));
		assertEquals(RecommendActivity.VIEW_MAIN_FIEXED_INDEX_DETAIL, rec.vfMain.getDisplayedChild());
		assertEquals(first.optString("title"), text(rec.detailView, R.id.txtTitle));
		click(rec.detailView, R.id.btn_goback);
		assertEquals(RecommendActivity.VIEW_MAIN_FIEXED_INDEX_LISTVIEW, rec.vfMain.getDisplayedChild());
		// Going back without a change keeps the same adapter, so the list is not reloaded.
		assertSame(before, rec.tv.getAdapter());

		// a change in the detail reloads the list on the way back
		tap(row(tv, 0));
		click(rec.detailView, R.id.btnAddToMyCal);
		// The positive button confirms adding the entry to the calendar.
		answer(android.content.DialogInterface.BUTTON_POSITIVE);
		click(rec.detailView, R.id.btn_goback);
		assertNotSame(before, rec.tv.getAdapter());
	}

	@Test
	public void aFailedPageSaysSoAndIsAskedForAgain() {
		startCalendar();
		// The first-page request fails, so the list is left with no rows.
		server.failing.add("/api/shows/find");
		selectTab(1);
		RecommendActivity rec = (RecommendActivity) screen().findViewById(R.id.vfMain).getContext();
		ListView tv = (ListView) screen().findViewById(R.id.listviewTv);
		assertTrue(dialogMessage().contains(main.getString(R.string.error_network)));
		assertEquals(0, rec.tv.getAdapter().getCount());
		// A failed load shows no empty message, so a network error looks different from an empty
		// list.
		assertNull(tv.findViewWithTag("listitem_empty"));
		server.failing.clear();
		scrollToFooter(tv);
		// Once the failure is cleared, the footer scroll asks for the first page again, which
		// gives 20 rows.
		assertEquals(20, rec.tv.getAdapter().getCount());
		// the failed first page, not the second
		assertEquals("s1", rec.tv.getAdapter().getDatas().optJSONObject(0).optString("id"));
	}

	@Test
	public void aRowOpensOnlyOnATapAndShowsOnlyItsOwnPicture() {
		startCalendar();
		selectTab(1);
		RecommendActivity rec = (RecommendActivity) screen().findViewById(R.id.vfMain).getContext();
		ListView tv = (ListView) screen().findViewById(R.id.listviewTv);
		// Only a scroll begins on the row, so the detail view must not open.
		scrollStart(row(tv, 0));
		assertEquals(RecommendActivity.VIEW_MAIN_FIEXED_INDEX_LISTVIEW, rec.vfMain.getDisplayedChild());

		// the first item's picture arrives after the row was reused for the second
		View row = rec.tv.getAdapter().getView(0, null, tv);
		awaitPost();
		rec.tv.getAdapter().getView(1, row, tv);
		// Running one main-looper task delivers item 0's picture. The row must keep its loading
		// image because it now belongs to item 1.
		shadowOf(Looper.getMainLooper()).runOneTask();
		ImageView image = (ImageView) row.findViewById(R.id.imageItem);
		assertEquals(R.drawable.loadingcontent_2x, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Scrolls until the loading footer is in view, and lets the scroll come to rest.
	 */
	private static void scrollToFooter(ListView list) {
		// Selecting the last position puts the loading footer in view.
		list.setSelection(list.getCount() - 1);
		settle();
		// reportScrollStateChange is not public, so it is called by reflection. A fling followed
		// by idle reaches the list's scroll listener as the end of a real scroll.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		// Settling lets the page load started by the idle state finish.
		settle();
	}
}
