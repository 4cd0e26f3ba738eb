/*
 * Static date helpers: they parse and format dates with shared or per-call SimpleDateFormat
 * patterns, convert between Date or Calendar and plain year/month/day integers, compute leap years
 * and month lengths, and parse "yyyy-MM-dd"-style string prefixes into IntDate and DateSpan
 * holders. Several overloads that take no TimeZone pass TimeZone.getDefault() to the overload that
 * does. Every int-based API takes months as 1 to 12 and subtracts 1 to reach Calendar's 0-based
 * month.
 */
package com.dranovan.appoi.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateTool {
	public static final int MS_SECOND = 1000;
	public static final int MS_MINUTE = 60 * 1000;
	public static final int MS_HOUR = 60 * 60 * 1000;
	/**
	 * 86,400,000 ms still fits in an int, so no long is needed here.
	 */
	public static final int MS_DAY = 24 * 60 * 60 * 1000;

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public final static SimpleDateFormat FORMAT_DEFAULT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	public final static SimpleDateFormat TIME_yyyy_MM_dd__HH_mm_ss = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public final static SimpleDateFormat TIME_yyyy_MM_dd = new SimpleDateFormat(
			"yyyy-MM-dd");
	public final static SimpleDateFormat TIME_MM_dd__HH_mm = new SimpleDateFormat(
			"MM/dd HH:mm");
	public final static SimpleDateFormat TIME_HH_mm = new SimpleDateFormat(
			"HH:mm");
	public final static SimpleDateFormat TIME_yyyyMMddHHmm = new SimpleDateFormat(
			"yyyyMMddHHmm");
	public final static SimpleDateFormat TIME_yyyyMMdd = new SimpleDateFormat(
			"yyyyMMdd");

	/**
	 * Indexed by month - 1, and only for months other than February, because getDayCount checks
	 * February first; entry 1 is never read there.
	 */
	public final static int[] DAYS = { 31, 30, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };
	/**
	 * String twin of DAYS, read the same way by getDayCountString.
	 */
	public final static String[] DAYS_STRING = { "31", "30", "31", "30", "31",
			"30", "31", "31", "30", "31", "30", "31" };

	/**
	 * Keys are the English three-letter weekday abbreviations used in EN_WEEK; the values are
	 * fixed strings.
	 */
	public final static Map<String, String> JPN_DATE = new HashMap<String, String>();
	static {
		JPN_DATE.put("Mon", "\u00ca\u00fa\u00e0");
		JPN_DATE.put("Tue", "\u00c1\u00c5\u00b4");
		JPN_DATE.put("Wed", "\u00ca\u221e\u00a5");
		JPN_DATE.put("Thu", "\u00ca\u00fa\u00ae");
		JPN_DATE.put("Fri", "\u00c8\u00e1\u00eb");
		JPN_DATE.put("Sat", "\u00c2\u00fa\u00fc");
		JPN_DATE.put("Sun", "\u00ca\u00f3\u2022");
	}

	/**
	 * Keyed by Calendar.DAY_OF_WEEK values (SUNDAY = 1 to SATURDAY = 7), so a result of getWeek
	 * can be looked up directly.
	 */
	public final static Map<Integer, String> JPN_WEEK = new HashMap<Integer, String>();
	static {
		JPN_WEEK.put(Calendar.MONDAY, "\u00ca\u00fa\u00e0");
		JPN_WEEK.put(Calendar.TUESDAY, "\u00c1\u00c5\u00b4");
		JPN_WEEK.put(Calendar.WEDNESDAY, "\u00ca\u221e\u00a5");
		JPN_WEEK.put(Calendar.THURSDAY, "\u00ca\u00fa\u00ae");
		JPN_WEEK.put(Calendar.FRIDAY, "\u00c8\u00e1\u00eb");
		JPN_WEEK.put(Calendar.SATURDAY, "\u00c2\u00fa\u00fc");
		JPN_WEEK.put(Calendar.SUNDAY, "\u00ca\u00f3\u2022");
	}
	/**
	 * Same keys as JPN_WEEK, with a longer fixed string per day.
	 */
	public final static Map<Integer, String> JPN_WEEK2 = new HashMap<Integer, String>();
	static {
		JPN_WEEK2.put(Calendar.MONDAY, "\u00ca\u00fa\u00e0\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.TUESDAY, "\u00c1\u00c5\u00b4\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.WEDNESDAY, "\u00ca\u221e\u00a5\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.THURSDAY, "\u00ca\u00fa\u00ae\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.FRIDAY, "\u00c8\u00e1\u00eb\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.SATURDAY, "\u00c2\u00fa\u00fc\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
		JPN_WEEK2.put(Calendar.SUNDAY, "\u00ca\u00f3\u2022\u00ca\u00f5\u00fa\u00ca\u00f3\u2022");
	}
	public final static Map<Integer, String> EN_WEEK = new HashMap<Integer, String>();
	static {
		EN_WEEK.put(Calendar.MONDAY, "Mon");
		EN_WEEK.put(Calendar.TUESDAY, "Tue");
		EN_WEEK.put(Calendar.WEDNESDAY, "Wed");
		EN_WEEK.put(Calendar.THURSDAY, "Thu");
		EN_WEEK.put(Calendar.FRIDAY, "Fri");
		EN_WEEK.put(Calendar.SATURDAY, "Sat");
		EN_WEEK.put(Calendar.SUNDAY, "Sun");
	}

	/**
	 * Uses the shared FORMAT_DEFAULT pattern, so input must look like "2012-03-15 09:30".
	 */
	public static Date parse(String dateString) throws ParseException {
		return parse(dateString, FORMAT_DEFAULT);
	}

	public static Date parse(String dateString, SimpleDateFormat sdf)
			throws ParseException {
		return sdf.parse(dateString);
	}

	/**
	 * Builds a new formatter per call, so the pattern string is parsed each time.
	 */
	public static Date parse(String dateString, String format)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.parse(dateString);
	}

	public static Date parse(String dateString, String format, TimeZone tz)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(tz);
		return sdf.parse(dateString);
	}

	public static String formatDate(Date date, SimpleDateFormat sdf) {
		return sdf.format(date);
	}

	public static String formatDate(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static String formatDate(Date date, String format, TimeZone tz) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(tz);
		return sdf.format(date);
	}

	public static String formatDate1(Date date) {
		return TIME_MM_dd__HH_mm.format(date);
	}
	
	public static String formatDate2(Date date){
		// EEE prints the weekday abbreviation for the default locale, e.g. "2012/01/01 (Sun)" in
		// an English locale.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd (EEE)");
		String dateString = fmt.format(date);
		return dateString;
	}

	/**
	 * Gregorian rule: 2000 is a leap year, 1900 is not, 2012 is.
	 */
	public static boolean isLeapyear(int _year) {
		return ((_year % 4 == 0) && (_year % 100 != 0))
				|| (_year % 400 == 0);
	}

	public static int getDayCount(int year, int month) {
		// Month must be 1 to 12, or the array index throws; e.g. (2012, 2) gives 29 and (2013, 4)
		// gives DAYS[3] = 30.
		int result = month == 2 ? (isLeapyear(year) ? 29
				: 28)
				: DAYS[month - 1];
		return result;
	}

	public static int getWeek(int year, int month, int day) {
		// The calendar starts at the current instant; only the date fields are replaced, so the
		// time of day stays current.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return getWeek(cal, year, month, day);
	}

	/**
	 * Returns Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday. The calendar is lenient by
	 * default, so day 32 rolls into the next month.
	 */
	public static int getWeek(Calendar cal, int year, int month, int day) {
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		int result = cal.get(Calendar.DAY_OF_WEEK);
		return result;
	}

	public static Date getDate(int year, int month, int day, int hour,
			int minute, int second) {
		return getDate(year, month, day, hour, minute, second, TimeZone
				.getDefault());
	}

	/**
	 * Fields are set on a calendar that starts at the current instant; clearing MILLISECOND makes
	 * the result depend only on the arguments.
	 */
	public static Date getDate(int year, int month, int day, int hour,
			int minute, int second, TimeZone timezone) {
		Calendar cal = Calendar.getInstance(timezone);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static int[] getYMByAddMonth(int year, int month, int addMonth) {
		return getYMByAddMonth(year, month, addMonth, TimeZone.getDefault());
	}

	public static int[] getYMByAddMonth(int year, int month, int addMonth,
			TimeZone timezone) {
		Calendar cal = Calendar.getInstance(timezone);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		// Day 1 keeps the current day of month out of the result; with day 31 left in place,
		// setting month to February would roll into March.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, addMonth);
		// 为了触发刷新
		{
			// getTime() forces the calendar to recompute its fields before they are read.
			cal.getTime().getMonth();
		}
		// Example: (2012, 11, 3) sets month index 10 and adds 3, giving {2013, 2}; (2012, 1, -1)
		// gives {2011, 12}.
		int[] res = new int[] { cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1 };
		return res;
	}

	public static String getDayCountString(int year, int month) {
		return month == 2 ? (isLeapyear(year) ? "29" : "28")
				: DAYS_STRING[month - 1];
	}

	public static int[] getDateIntValue(Date date) {
		return getDateIntValue(date, TimeZone.getDefault());
	}

	public static int[] getDateIntValue(Date date, TimeZone timezone) {
		Calendar cal = Calendar.getInstance(timezone);
		cal.setTime(date);
		// Order is year, month (1-based), day, hour (0 to 23), minute, second.
		int[] ymd = new int[] { cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND) };
		return ymd;
	}

	/**
	 * 获取开始日（00:00:00）
	 */
	public static Date getBeginDate(int year, int month, int day) {
		// The Date constructor counts years from 1900 and months from 0, and uses the default time
		// zone.
		return new Date(year - 1900, month - 1, day, 0, 0, 0);
	}

	/**
	 * 获取终了日（23:59:59）
	 */
	public static Date getEndDate(int year, int month, int day) {
		return new Date(year - 1900, month - 1, day, 23, 59, 59);
	}

	public static int getTimeZoneHourOffset() {
		// Raw offset leaves out daylight saving, and integer division truncates, so a +5:30 zone
		// gives 19,800,000 / 3,600,000 = 5.
		return (TimeZone.getDefault().getRawOffset()) / MS_HOUR;
	}

	/**
	 * Plain holder; toIntDateOnlyYMD fills it with a 1-based month and does not check ranges.
	 */
	public static class IntDate {
		public int year;
		public int month;
		public int day;

		public IntDate() {
		}

		public IntDate(int y, int m, int d) {
			year = y;
			month = m;
			day = d;
		}
	}

	/**
	 * The no-argument form starts both ends as all-zero IntDate values.
	 */
	public static class DateSpan {
		public IntDate start = new IntDate();
		public IntDate end = new IntDate();

		public DateSpan() {
		}

		public DateSpan(IntDate start, IntDate end) {
			this.start = start;
			this.end = end;
		}
	}

	public static IntDate toIntDateOnlyYMD(String str, String splitStr,
			Integer endDayInc) {
		IntDate result = null;
		// Returns null when StringTool.isEmpty reports the input or when it is shorter than the 10
		// characters of a yyyy-MM-dd prefix.
		if (StringTool.isEmpty(str) || str.length() < 10)
			return result;
		String s = str.substring(0, 10);
		result = new IntDate();
		try {
			if (StringTool.isEmpty(splitStr)) {
				// Fixed positions ignore which separator is used: "2012/03/15 10:00" gives 2012,
				// 3, 15.
				result.year = Integer.parseInt(s.substring(0, 4));
				result.month = Integer.parseInt(s.substring(5, 7));
				result.day = Integer.parseInt(s.substring(8, 10));
			} else {
				// String.split treats splitStr as a regular expression.
				String[] ymd = s.split(splitStr);
				if (ymd.length < 3)
					return null;
				result.year = Integer.parseInt(ymd[0]);
				result.month = Integer.parseInt(ymd[1]);
				result.day = Integer.parseInt(ymd[2]);
			}
			if (endDayInc != null) {
				// The increment is added without normalizing, so day 31 plus 1 yields day 32.
				result.day += endDayInc;
			}
		} catch (Exception e) {
			// Any parse failure, such as a non-digit in a field, gives null rather than a partly
			// filled IntDate.
			result = null;
		}
		return result;
	}

	/**
	 * 从字符串到开始值及终了值
	 * 
	 * @param splitStr
	 *            可以为空，分割符号
	 */
	public static DateSpan toDateSpanOnlyYMD(String startStr, String endStr,
			String splitStr) {
		return toDateSpanOnlyYMD(startStr, endStr, splitStr, null);
	}

	public static DateSpan toDateSpanOnlyYMD(String startStr, String endStr,
			String splitStr, Integer endDayInc) {
		// Each end is parsed separately, so the span can be returned with a null start or end.
		DateSpan span = null;
		if (StringTool.isEmpty(startStr) || StringTool.isEmpty(endStr))
			return null;
		span = new DateSpan();
		span.start = toIntDateOnlyYMD(startStr, splitStr, null);
		// Only the end date gets endDayInc, which lets a caller push the end past the last
		// requested day.
		span.end = toIntDateOnlyYMD(endStr, splitStr, endDayInc);
		return span;
	}

	public static void main(String[] args) {
		// 1 January 2012 was a Sunday, so this prints 1 (Calendar.SUNDAY).
		System.out.println(getWeek(2012, 1, 1));
	}

}
