/*
 * Checks MainInitActivity, its register view's input dialog, the return to an earlier screen of
 * the activity stack, and the DateSelector dialog. The DateSelector shows only the digits of the
 * value it reads from a TextView. Each key typed overwrites the digit at the cursor. A value that
 * goes out of range is either pulled back into range or refused, leaving the field unchanged. OK
 * writes the value back to the TextView with its separators. The helpers open each dialog on the
 * title view of a fresh MainInitActivity and type keys at the cursor.
 */
package com.dranovan.appoi;

import static com.dranovan.appoi.dialog.DateSelector.TYPE_DATE;
import static com.dranovan.appoi.dialog.DateSelector.TYPE_DATE_TIME;
import static com.dranovan.appoi.dialog.DateSelector.TYPE_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranovan.appoi.common.ActivityStackData;
import com.dranovan.appoi.common.BaseIntentExtra;
import com.dranovan.appoi.dialog.DateSelector;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * MainInitActivity, the register view's input dialog and the DateSelector dialog with its digit
 * rules.
 */
public class ScreensTest extends AppTest {

	/**
	 * JUnit makes a new test object for each test, so every test starts with its own activity.
	 */
	final MainInitActivity init = Robolectric.buildActivity(MainInitActivity.class).setup().get();

	@Test
	public void mainInitShowsItsLayout() {
		assertEquals(init.getString(R.string.app_name), title().getText().toString());
	}

	@Test
	public void registerNameAndPictureOpenTheInputDialogWhoseOkWritesBack() {
		init.initRegisterView();
		TextView uname = (TextView) init.findViewById(R.id.uname);
		// Clicking the name opens the input dialog, and OK writes the typed text back to the name.
		click(uname);
		input().setText("Hanako");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Hanako", uname.getText().toString());

		click(init.findViewById(R.id.img_content));
		// The picture opens the same dialog, filled with the current name. Cancel leaves the name
		// unchanged.
		assertTrue(latestDialog().isShowing());
		assertEquals("Hanako", input().getText().toString());
		input().setText("Taro");
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Hanako", uname.getText().toString());
	}

	@Test
	public void dateSelectorTakesTypedDigitsAndWritesTheValueBack() {
		// Separators are dropped from the start value: "2011/12/05" is shown as "20111205".
		EditText date = dateSelector(TYPE_DATE, "2011/12/05");
		assertEquals("20111205", date.getText().toString());
		// With the cursor at 2, the keys "24" replace the year's last two digits in turn, so 2011
		// becomes 2024.
		date.setSelection(2);
		type(date, "24");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/12/05", title().getText().toString());

		// An empty time starts a blank field, and the four digits fill the hour and then the
		// minute.
		type(dateSelector(TYPE_TIME, ""), "1345");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("13:45", title().getText().toString());

		EditText dateTime = dateSelector(TYPE_DATE_TIME, "2024/02/10 08:30");
		// Index 8 of "202402100830" is the first hour digit, so "21" replaces the hour 08.
		dateTime.setSelection(8);
		type(dateTime, "21");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/02/10 21:30", title().getText().toString());
	}

	@Test
	public void dateDigitsOutOfRangeAreCorrectedOrRefused() {
		// Index 4 is the first month digit. Typing 1 over 03 makes 13, which is pulled back to the
		// highest month, 10. Index 6 is the first day digit.
		assertEquals("20241005", typed(TYPE_DATE, "2024/03/05", 4, "1"));	// month 13 -> 10
		assertEquals("20240105", typed(TYPE_DATE, "2024/10/05", 4, "0"));	// month 00 -> 01
		// Typing 2 over the second month digit makes month 02. Day 31 is pulled back to 29 because
		// February 2024 has 29 days.
		assertEquals("20240229", typed(TYPE_DATE, "2024/01/31", 5, "2"));	// day pulled back, leap year
		assertEquals("20240201", typed(TYPE_DATE, "2024/02/10", 6, "0"));	// day 00 -> 01
		assertEquals("20240430", typed(TYPE_DATE, "2024/04/05", 6, "3"));	// day 35 -> 30
		assertEquals("20240210", typed(TYPE_DATE, "2024/02/10", 6, "4"));	// day 40 refused
		assertEquals("20240131", typed(TYPE_DATE, "2024/01/31", 0, "0"));	// year 0024 refused
		// A year change that makes 29 February invalid is refused, while a month change instead
		// pulls the day back.
		assertEquals("20240229", typed(TYPE_DATE, "2024/02/29", 3, "3"));	// 2023/02/29 refused
		assertEquals("20240131", typed(TYPE_DATE, "2024/01/31", 7, "-"));	// day 3- refused
		assertEquals("20240131", typed(TYPE_DATE, "2024/01/31", 8, "5"));	// after the last digit refused
	}

	@Test
	public void timeDigitsOutOfRangeAreCorrectedOrRefusedAndDeletionsUndone() {
		// Typing 2 over the first hour digit makes 25, which is pulled back to 20. The same 25 is
		// refused when typed at the second digit.
		assertEquals("2045", typed(TYPE_TIME, "15:45", 0, "2"));	// hour 25 -> 20
		assertEquals("2045", typed(TYPE_TIME, "20:45", 1, "5"));	// hour 25 refused
		assertEquals("1545", typed(TYPE_TIME, "15:45", 2, "6"));	// minute 65 refused
		EditText time = dateSelector(TYPE_TIME, "15:45");
		// Deleting the second digit is undone, so the field still holds four digits.
		time.getText().delete(1, 2);
		assertEquals("1545", time.getText().toString());
	}

	@Test
	public void returnGoesBackToTheGivenScreenOfTheStack() {
		// The stack records that the top screen was reached from MainActivity, then
		// CalendarActivity, then RecommendActivity.
		ArrayList<ActivityStackData> stack = new ArrayList<ActivityStackData>();
		stack.add(new ActivityStackData(MainActivity.class, true));
		stack.add(new ActivityStackData(CalendarActivity.class, true));
		stack.add(new ActivityStackData(RecommendActivity.class, true));
		Intent intent = new Intent();
		new BaseIntentExtra(intent).setToList(stack);
		MainInitActivity top = Robolectric.buildActivity(MainInitActivity.class, intent).setup().get();
		// Returning to CalendarActivity starts it with the stack cut back to the screens before
		// it, so only MainActivity is left.
		top.createReturnOnClickListener(CalendarActivity.class).onClick(null);
		Intent back = shadowOf(top).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, new BaseIntentExtra(back).getToList().size());
		assertEquals(MainActivity.class, new BaseIntentExtra(back).getToList().get(0).getFromClass());
	}

	private TextView title() {
		// The title is the first child of the layout placed in the window's content view.
		return (TextView) ((ViewGroup) ((ViewGroup) init.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static EditText input() {
		return (EditText) latestDialog().findViewById(R.id.txt_input);
	}

	/**
	 * Opens a DateSelector on the title of MainInitActivity and returns its digit field.
	 */
	private EditText dateSelector(int type, String start) {
		title().setText(start);
		new DateSelector(init, title(), type).show();
		return (EditText) latestDialog().findViewById(R.id.txt_date);
	}

	/**
	 * Types each key at the cursor, as a keyboard does.
	 */
	private static void type(EditText field, String keys) {
		for (char key : keys.toCharArray()) {
			// Each key goes in at the current cursor, so where one key moves the cursor decides
			// where the next key lands.
			field.getText().insert(field.getSelectionStart(), String.valueOf(key));
		}
	}

	private String typed(int type, String start, int at, String key) {
		// Opens a selector on the start value, types one key at the given index, and returns the
		// digits that remain.
		EditText field = dateSelector(type, start);
		field.setSelection(at);
		type(field, key);
		return field.getText().toString();
	}
}
