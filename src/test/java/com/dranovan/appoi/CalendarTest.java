/*
 * Drives the calendar tab the way a user would, against the stub server. Each test starts
 * MainActivity through AppTest, answers the GPS prompt, then clicks or taps and compares what the
 * views show with the server's items and with the entries of the signed-in device. Screen changes
 * are checked through the displayed child of the activity's flippers. The private helpers at the
 * end count entries, find today's first entry, open today's detail and find a monthly cell; they
 * read only the server's data or views the activity has already built.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovan.appoi.calender.MonthlyDateDatas;
import com.dranovan.appoi.tool.DateTool;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The calendar tab's daily, monthly, day detail and event views.
 */
public class CalendarTest extends AppTest {

	/**
	 * A "yyyy-MM-dd" prefix: it matches the startAt strings of items and entries by startsWith,
	 * and the first ten characters of the detail bar's date.
	 */
	final String today = DateTool.formatDate(new Date(), "yyyy-MM-dd");

	@Test
	public void dailyViewShowsTheMonthTodayAndItsRecommendations() {
		CalendarActivity cal = startCalendar();
		View daily = cal.calDaily;
		Calendar now = Calendar.getInstance();
		assertEquals(DateTool.formatDate(now.getTime(), "MMM yyyy"), text(daily, R.id.txtCalTitle));
		Gallery days = (Gallery) daily.findViewById(R.id.galleryDays);
		assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), days.getAdapter().getCount());
		// Gallery positions are zero-based, so day 15 of the month is position 14.
		assertEquals(today() - 1, days.getSelectedItemPosition());
		assertEquals(String.valueOf(myEntriesOn(today)), text(days.getSelectedView(), R.id.hint1Text));

		List<JSONObject> items = itemsOn(today);
		Gallery gallery = (Gallery) daily.findViewById(R.id.gallery);
		assertEquals(items.size(), gallery.getAdapter().getCount());
		// The selected recommendation is matched to itemsOn by index, so the gallery must list the
		// day's items in the same order as itemsOn returns them.
		assertEquals(items.get(gallery.getSelectedItemPosition()).optString("title"), text(daily, R.id.imageHintText));

		// Down moves one month forward and up moves one back. Starting from March, this goes to
		// April, then up twice to February, which is what the +1 and -2 on now reproduce.
		click(daily, R.id.btnNaviDown);
		now.add(Calendar.MONTH, 1);
		assertEquals(DateTool.formatDate(now.getTime(), "MMM yyyy"), text(daily, R.id.txtCalTitle));
		click(daily, R.id.btnNaviUp);
		click(daily, R.id.btnNaviUp);
		now.add(Calendar.MONTH, -2);
		assertEquals(DateTool.formatDate(now.getTime(), "MMM yyyy"), text(daily, R.id.txtCalTitle));

		// Returns to the current month first, so that the selected day is today again.
		click(daily, R.id.btnNaviDown);
		// The tap is sent to the gallery rather than to the day view, so the gallery's own touch
		// handling turns it into a click on the selected day.
		tapIn(days, days.getSelectedView());
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_CAL_DETAIL, cal.vfCal.getDisplayedChild());
		// The bar text is the date followed by "(weekday)", so only its first ten characters are
		// compared.
		assertEquals(today, text(cal.calDetail, R.id.txtBarDate).substring(0, 10));
	}

	@Test
	public void monthlyViewShowsTheGridWithTodayWeekendsAndBadges() {
		CalendarActivity cal = startCalendar();
		click(cal.btnMonthly);
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_MONTHLY, cal.vfCalMain.getDisplayedChild());
		// Today's cell gets the today background, which is why the Sunday loop below skips today.
		View todayCell = cell(cal, today());
		assertEquals(R.drawable.num_back_today_2x, shadowOf(todayCell.getBackground()).getCreatedFromResId());
		assertEquals(String.valueOf(myEntriesOn(today)), text(todayCell, R.id.hint1Text));
		MonthlyDateDatas datas = cal.monthlyView.getDatas();
		// Every non-empty Sunday cell other than today must use the Sunday text color and the
		// plain cell background.
		for (int i = 0; i < MonthlyDateDatas.CELL_COUNT; i++) {
			MonthlyDateDatas.MonthlyDate md = datas.get(i);
			if (!md.isEmpty() && md.getWeek() == Calendar.SUNDAY && !md.isToday()) {
				int sunday = cal.getResources().getColor(R.color.color_monthly_cell_sunday);
				assertEquals(sunday, ((TextView) cell(cal, md.getDay()).findViewById(R.id.cellText)).getCurrentTextColor());
				assertEquals(R.drawable.num_back_2x, shadowOf(cell(cal, md.getDay()).getBackground()).getCreatedFromResId());
			}
		}

		click(cal.calMonthly, R.id.btnNaviDown);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		assertEquals(DateTool.formatDate(next.getTime(), "MMM yyyy"), text(cal.calMonthly, R.id.txtCalTitle));
		// Monthly navigation leaves the daily view's month unchanged.
		assertEquals(DateTool.formatDate(new Date(), "MMM yyyy"), text(cal.calDaily, R.id.txtCalTitle));
		click(cell(cal, 2));
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_CAL_DETAIL, cal.vfCal.getDisplayedChild());
		// Cell 2 of the next month opens that month's second day.
		assertEquals(DateTool.formatDate(next.getTime(), "yyyy-MM-") + "02", text(cal.calDetail, R.id.txtBarDate).substring(0, 10));
	}

	@Test
	public void dayDetailListsTheDaysEntriesAndOpensOne() {
		CalendarActivity cal = startCalendar();
		openToday(cal);
		// EN_WEEK is indexed by Calendar's DAY_OF_WEEK value, where 1 is Sunday.
		String week = DateTool.EN_WEEK.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		assertEquals(today + "(" + week + ")", text(cal.calDetail, R.id.txtBarDate));
		ListView list = (ListView) cal.calDetail.findViewById(R.id.listviewSchedule);
		assertEquals(myEntriesOn(today), list.getAdapter().getCount());
		View first = row(list, 0);
		// The first row is expected to hold the item of the device's first entry today, so the
		// list keeps the order of the server's entries.
		JSONObject item = server.items.get(firstEntryToday().cid);
		assertEquals(item.optString("title"), text(first, R.id.titleItem));
		// Characters 11 to 15 of startAt are its hour and minute. For example, "...T09:30:00"
		// gives "09:30".
		assertEquals(item.optString("startAt").substring(11, 16), text(first, R.id.txtTimeBegin));
		assertEquals(item.optString("channel"), text(first, R.id.channelItem));

		tap(first);
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL, cal.vfCal.getDisplayedChild());
		View detail = cal.recommendDetailView;
		assertEquals(item.optString("title"), text(detail, R.id.txtTitle));
		// For an item already in the calendar, the add button reads as a delete button.
		assertEquals(cal.getString(R.string.btn_delete_this_schedule), text(detail, R.id.btnAddToMyCal));
	}

	@Test
	public void dayDetailRecommendListsTheDaysContents() {
		CalendarActivity cal = startCalendar();
		openToday(cal);
		click(cal.btnRecommend);
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_RECOMMEND, cal.vfCalDetail.getDisplayedChild());
		ListView list = (ListView) cal.calDetailRecommend.findViewById(R.id.listviewRecommend);
		List<JSONObject> items = itemsOn(today);
		// Footer rows are not items, so they are subtracted from the adapter count.
		assertEquals(items.size(), list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(items.get(0).optString("title"), text(row(list, 0), R.id.titleItem));

		tap(row(list, 0));
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL, cal.vfCal.getDisplayedChild());
		assertEquals(items.get(0).optString("title"), text(cal.recommendDetailView, R.id.txtTitle));
	}

	@Test
	public void eventViewListsTheUsersEventsOrTheNoEventPage() {
		CalendarActivity cal = startCalendar();
		click(cal.btnMonthly);
		click(cal.btnEvent);
		// only the selected segment shows its pressed picture
		assertEquals(R.drawable.seg_3_r_2x_pressed, shadowOf(cal.btnEvent.getBackground().getCurrent()).getCreatedFromResId());
		// The monthly segment is no longer selected, so it is back to its plain middle picture.
		assertEquals(R.drawable.seg_3_c_2x, shadowOf(cal.btnMonthly.getBackground().getCurrent()).getCreatedFromResId());
		ListView list = (ListView) cal.calEvent.findViewById(R.id.listviewEvent);
		assertEquals(myEntries().size(), list.getAdapter().getCount() - list.getFooterViewsCount());
		JSONObject item = server.items.get(myEntries().get(0).cid);
		assertEquals(item.optString("title"), text(row(list, 0), R.id.titleItem));
		tap(row(list, 0));
		assertEquals(CalendarActivity.VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL, cal.vfCal.getDisplayedChild());
		assertEquals(cal.getString(R.string.btn_delete_this_schedule), text(cal.recommendDetailView, R.id.btnAddToMyCal));

		click(cal.recommendDetailView, R.id.btn_goback);
		// With no entries left on the server, going to the daily view and back to the event view
		// reloads the list, and child 1 is the page shown when there are no events.
		server.entries.clear();
		click(cal.btnDaily);
		click(cal.btnEvent);
		View vfEvent = cal.calEvent.findViewById(R.id.vfEvent);
		assertEquals(1, ((android.widget.ViewFlipper) vfEvent).getDisplayedChild());
	}

	@Test
	public void aFailedMonthSaysSoAndLaterLoadsStillRun() {
		CalendarActivity cal = startCalendar();
		server.failing.add("/api/cal/find");
		click(cal.calDaily, R.id.btnNaviDown);
		// While the month query fails, the daily view reports a network error but the monthly view
		// reports a server error.
		assertEquals(main.getString(R.string.error_network), dialogMessage());
		click(cal.btnMonthly);
		assertEquals(main.getString(R.string.error_server_process), dialogMessage());
		server.failing.clear();
		click(cal.btnDaily);
		click(cal.calDaily, R.id.btnNaviDown);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		// Calendar.MONTH is zero-based, while getMonth is compared with it plus one.
		assertEquals(next.get(Calendar.MONTH) + 1, cal.dailyView.getDatas().getMonth());
	}

	@Test
	public void aRecycledScheduleRowShowsOnlyItsOwnPicture() throws Exception {
		CalendarActivity cal = startCalendar();
		signIn(R.id.layoutGoogle);
		selectTab(0);
		openToday(cal);
		ListView list = (ListView) cal.calDetail.findViewById(R.id.listviewSchedule);
		Adapter adapter = list.getAdapter();
		// Builds a fresh row for position 0. That starts loading its picture in the background.
		View row = adapter.getView(0, null, list);
		ImageView image = (ImageView) row.findViewById(R.id.imageItem);
		// the entry's picture arrives after the row shows a Google event
		awaitPost();
		// The row is reused for the last position, a Google event, before the late picture for
		// position 0 has been run.
		adapter.getView(adapter.getCount() - 1, row, list);
		// This runs only the first queued task. The Google picture must still be shown afterwards,
		// so the late picture must not land in the reused row.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(R.drawable.google_calendar, shadowOf(image.getDrawable()).getCreatedFromResId());
		adapter.getView(0, row, list);
		settle();
		// Once the row is bound to position 0 again and everything has settled, the row's own
		// picture has replaced the loading placeholder.
		assertNotEquals(R.drawable.loadingcontent_2x, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	private int myEntriesOn(String date) {
		int count = 0;
		for (stub.StubServer.Entry entry : myEntries()) {
			count += entry.startAt.startsWith(date) ? 1 : 0;
		}
		return count;
	}

	private stub.StubServer.Entry firstEntryToday() {
		for (stub.StubServer.Entry entry : myEntries()) {
			if (entry.startAt.startsWith(today)) {
				return entry;
			}
		}
		// Null when the device has no entry today.
		return null;
	}

	private void openToday(CalendarActivity cal) {
		// The selected gallery day is today only while the daily view shows the current month.
		Gallery days = (Gallery) cal.calDaily.findViewById(R.id.galleryDays);
		tapIn(days, days.getSelectedView());
	}

	/**
	 * The monthly cell of a day of the shown month.
	 */
	private static View cell(CalendarActivity cal, int day) {
		// Grid children are tagged with their MonthlyDate. The first child whose day matches is
		// returned, or null if none matches.
		FrameLayout grid = (FrameLayout) cal.calMonthly.findViewById(R.id.framelayout);
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof MonthlyDateDatas.MonthlyDate && ((MonthlyDateDatas.MonthlyDate) tag).getDay() == day) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}
}
