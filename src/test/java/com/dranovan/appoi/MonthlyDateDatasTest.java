/*
 * Checks the month grid of MonthlyDateDatas and the tools it is built from. The grid always has
 * CELL_COUNT cells, with blank cells before the first day of the month and after the last. Records
 * passed to add are counted on their day when they fall in the grid's month, and every record can
 * be found again by id. A CalendarResult given to setGoogleCount puts its counts and event ids on
 * the matching days. The record helper builds each JSON record with a content object holding an id
 * and a startAt string.
 */
package com.dranovan.appoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.dranovan.appoi.calender.MonthlyDateDatas;
import com.dranovan.appoi.calender.MonthlyDateDatas.MonthlyDate;
import com.dranovan.appoi.oauth.GoogleOAuth.CalendarResult;
import com.dranovan.appoi.tool.DateTool;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The month grid, today and the per-day counts of entries and Google events that both calendar
 * views show.
 */
public class MonthlyDateDatasTest {

	@Test
	public void gridStartsOnTheFirstWeekdayAndMarksOnlyToday() {
		// 1 December 2011 was a Thursday
		MonthlyDateDatas dec = new MonthlyDateDatas(2011, 12);
		assertEquals(MonthlyDateDatas.CELL_COUNT, dec.getCellCount());
		for (int i = 0; i < MonthlyDateDatas.CELL_COUNT; i++) {
			// December 2011 begins on a Thursday, so cells 0 to 3 (Sunday to Wednesday) are blank
			// and cells 4 to 34 hold days 1 to 31. For example, cell 4 is day 4 - 3 = 1, and its
			// week is 4 % 7 + 1 = 5, which is Calendar.THURSDAY.
			boolean inMonth = i >= 4 && i <= 34;
			assertEquals(!inMonth, dec.get(i).isEmpty());
			assertEquals(inMonth ? i - 3 : 0, dec.get(i).getDay());
			assertEquals(inMonth ? i % 7 + 1 : 0, dec.get(i).getWeek());
		}
		assertEquals(31, dec.getAllExcludeEmpty().size());
		// 2012 is a leap year, so its February has 29 days; February 2011 has 28.
		assertEquals(29, new MonthlyDateDatas(2012, 2).getAllExcludeEmpty().size());
		assertEquals(28, new MonthlyDateDatas(2011, 2).getAllExcludeEmpty().size());

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, today = now.get(Calendar.DAY_OF_MONTH);
		MonthlyDateDatas current = new MonthlyDateDatas(year, month);
		// The month before and the month after the current one must not mark today. For December,
		// month % 12 + 1 gives January of the same year, which is still a different month.
		for (MonthlyDateDatas datas : new MonthlyDateDatas[] { current, new MonthlyDateDatas(year - 1, month), new MonthlyDateDatas(year, month % 12 + 1) }) {
			for (MonthlyDate md : datas.getAllExcludeEmpty()) {
				assertEquals(datas == current && md.getDay() == today, md.isToday());
			}
		}
	}

	@Test
	public void addCountsTheMonthsRecordsPerDayAndKeepsEveryRecord() throws Exception {
		MonthlyDateDatas dec = new MonthlyDateDatas(2011, 12);
		JSONObject late = record("late", "2011-12-05 20:00"), early = record("early", "2011-12-05 08:00");
		JSONObject november = record("nov", "2011-11-05 10:00"), lastYear = record("2010", "2010-12-05 10:00");
		// Records are added out of time order. They include one from November, one from December
		// of the year before, and one whose startAt cannot be read as a date.
		for (JSONObject record : new JSONObject[] { late, november, early, lastYear, record("bad", "soon") }) {
			dec.add(record);
		}
		// Only the two records of 5 December 2011 count on day 5. The November, last-year and
		// unreadable records count on no day.
		assertEquals(2, dec.getByDay(5).getCount());
		JSONArray day5 = dec.getJSONDataList(5);
		assertEquals(2, day5.length());
		// Records keep the order in which they were added, not the order of their times: 20:00
		// comes before 08:00.
		assertSame(late, day5.get(0));
		assertSame(early, day5.get(1));
		assertEquals(0, dec.getJSONDataList(6).length());
		// getCalData finds records that fall outside the month, including the one with an
		// unreadable date.
		assertSame(november, dec.getCalData("nov"));
		assertSame(lastYear, dec.getCalData("2010"));
		assertNotNull(dec.getCalData("bad"));
	}

	@Test
	public void googleCountsGoToTheirDaysAndDaysWithoutACellAreSkipped() {
		MonthlyDateDatas dec = new MonthlyDateDatas(2011, 12);
		CalendarResult result = new CalendarResult();
		result.spanCount.put(5, 2);
		result.datas.put(5, Arrays.asList("g1", "g2"));
		result.events.put("g1", new JSONObject());
		// December has no day 40. setGoogleCount must skip that count, and this line checks it
		// does not fail.
		result.spanCount.put(40, 1);
		dec.setGoogleCount(result);
		MonthlyDate day5 = dec.getByDay(5);
		assertEquals(2, day5.getGoogleCount());
		assertEquals(Arrays.asList("g1", "g2"), day5.googleCalendarIds);
		// The day holds the same events map as the result, not a copy of it.
		assertSame(result.events, day5.events);
		for (MonthlyDate md : dec.getAllExcludeEmpty()) {
			assertEquals(md == day5 ? 2 : 0, md.getGoogleCount());
		}
	}

	@Test
	public void datesCarryNoMillisecondsAndSpansWithoutSeparatorAddTheEndDayIncrement() throws Exception {
		Date first = DateTool.getDate(2012, 1, 5, 10, 0, 0);
		// Sleeping lets the clock's milliseconds move on. Both dates can only be equal if getDate
		// drops the milliseconds of the current time.
		Thread.sleep(5);
		assertEquals(first, DateTool.getDate(2012, 1, 5, 10, 0, 0));
		// With an empty separator, the end day 5 gets the increment 1 added and becomes 6.
		assertEquals(6, DateTool.toDateSpanOnlyYMD("2012-01-05", "2012-01-05", "", 1).end.day);
	}

	private static JSONObject record(String id, String startAt) throws Exception {
		return new JSONObject().put("content", new JSONObject().put("id", id).put("startAt", startAt));
	}
}
