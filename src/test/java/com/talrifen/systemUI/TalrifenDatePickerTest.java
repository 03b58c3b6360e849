/*
 * Opens the date picker that the main view shows for the engine, picks a date and checks what
 * reaches the engine, starting from the app and main window that RunningApp builds. Dates travel
 * in both directions as eight digits: year, month, day. The picker itself holds a zero-based
 * month.
 */
package com.talrifen.systemUI;

import static com.talrifen.view.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.talrifen.engine.EngineRecord;
import com.talrifen.view.RunningApp;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TalrifenDatePickerTest {

	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
	}

	/**
	 * The dialog is shown through the main looper, so the latest dialog is read only after idling.
	 * The cast fails if the latest dialog is of another kind.
	 */
	private DatePickerDialog showCalendar(String date) {
		app.main.showCalendar(date);
		idle(0);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void chosenDateReachesTheEngineAndDismissCloses() {
		DatePickerDialog dialog = showCalendar("20240315");
		DatePicker picker = dialog.getDatePicker();
		assertEquals(2024, picker.getYear());
		assertEquals(Calendar.MARCH, picker.getMonth());
		assertEquals(15, picker.getDayOfMonth());

		// Choosing 2025, month index 0, day 5 must reach the engine as "20250105", the same
		// eight-digit form the calendar was opened with, after the looper has run the click.
		dialog.updateDate(2025, Calendar.JANUARY, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		EngineRecord.Call call = EngineRecord.last("SendSystemUIEvent");
		assertEquals("_setValue", call.arg(0));
		assertEquals("20250105", call.arg(1));

		dialog = showCalendar("20240315");
		app.main.dismissCalendar();
		idle(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anUnusableDateOpensOnToday() {
		Calendar today = Calendar.getInstance();
		DatePicker picker = showCalendar("undefined").getDatePicker();
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
	}
}
