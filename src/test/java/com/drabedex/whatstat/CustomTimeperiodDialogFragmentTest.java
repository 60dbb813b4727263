/*
 * Checks the custom period dialog. pick opens it from the menu, sets a granularity on its seek bar
 * and a date on its picker, then confirms. Each case reads the activity's period string and the
 * action bar subtitle: granularity 0, 1 and 2 widen the date to its whole day, month or year.
 */
package com.drabedex.whatstat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.joda.time.DateTime;
import org.junit.Test;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CustomTimeperiodDialogFragmentTest extends AppTestCase {
	/**
	 * month is zero-based, as DatePicker.updateDate takes it, so 1 is February and 11 is December.
	 */
	private FragmentActivity pick(FragmentActivity activity, int granularity, int year, int month, int day) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.mnuCustom);
		Device.settle();
		CustomTimeperiodDialogFragment dialog = (CustomTimeperiodDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDate");
		dialog.seekBar.setProgress(granularity);
		dialog.mDatePicker.updateDate(year, month, day);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		return activity;
	}

	/**
	 * Gives the "beginMillis/endMillis" form that mTimeperiod is compared against.
	 */
	private static String range(DateTime begin, DateTime end) {
		return begin.getMillis() + "/" + end.getMillis();
	}

	@Test
	public void aDayAMonthOrAYearBecomesAnInclusiveRange() throws Exception {
		FragmentActivity activity = startMainWithSample();

		// 2024 is a leap year, so the 29th of month 1 (February) is a valid date.
		pick(activity, 0, 2024, 1, 29);
		assertEquals(range(new DateTime(2024, 2, 29, 0, 0), new DateTime(2024, 2, 29, 23, 59, 59)), activity.mTimeperiod);
		assertEquals("29 February 2024", activity.getSupportActionBar().getSubtitle());

		// The 5th of December 2025 at month granularity widens to the 1st at 00:00 through the
		// 31st at 23:59:59.
		pick(activity, 1, 2025, 11, 5);
		assertEquals(range(new DateTime(2025, 12, 1, 0, 0), new DateTime(2025, 12, 31, 23, 59, 59)), activity.mTimeperiod);
		assertEquals("December 2025", activity.getSupportActionBar().getSubtitle());

		pick(activity, 2, 2025, 5, 15);
		assertEquals(range(new DateTime(2025, 1, 1, 0, 0), new DateTime(2025, 12, 31, 23, 59, 59)), activity.mTimeperiod);
		assertEquals("2025", activity.getSupportActionBar().getSubtitle());
		// The last chosen granularity is stored under "progress", here 2 from the year pick.
		assertEquals(2, app.getSharedPreferences("CustomTimeperiod", 0).getInt("progress", 0));
	}
}
