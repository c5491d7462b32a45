package com.cj.qhyb.timepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cj.qhyb.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDateTimePickerDialogTest {

	@Test
	public void okPassesTheWheelsAndTheDayWheelFollowsTheMonth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] got = new int[5];
		MyDateTimePickerDialog dialog = new MyDateTimePickerDialog(activity, (y, m, d, h, min) -> {
			got[0] = y; got[1] = m; got[2] = d; got[3] = h; got[4] = min;
		});
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		WheelView month = (WheelView) dialog.findViewById(R.id.month);
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		month.setCurrentItem(0); // January
		day.setCurrentItem(30); // the 31st

		// drag the month wheel up by one item: February
		long t = SystemClock.uptimeMillis();
		int y = month.getHeight() / 2;
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y - month.itemHeight - 2, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, y - month.itemHeight - 2, 0));
		assertEquals(1, month.getCurrentItem());

		int year = Calendar.getInstance().get(Calendar.YEAR);
		int february = new GregorianCalendar().isLeapYear(year) ? 29 : 28;
		assertEquals(february, day.getAdapter().getItemsCount());
		((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(20);
		((WheelView) dialog.findViewById(R.id.mins)).setCurrentItem(5);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] {year, 2, february, 20, 5}, got);
		assertFalse(dialog.isShowing());
	}
}
