/*
 * Builds a dialog of five number wheels that start at the current moment and, on the positive
 * button, reports the chosen year, month, day, hour and minute. Each wheel's item index is turned
 * into its value in onClick. The year and month wheels share one listener that rebuilds the day
 * wheel, so the day wheel's length always matches the chosen month.
 */
package com.cj.qhyb.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.cj.qhyb.R;

import java.util.Calendar;

/**
 * 年月日时分五个滚轮的时间选择框，从当前时间开始
 */
public class MyDateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private WheelView wv_year, wv_month, wv_day, wv_hour, wv_mins;
	private int startYear;
	private OnDateTimeSetListener mCallBack;

	public MyDateTimePickerDialog(Context context, OnDateTimeSetListener callBack) {
		super(context);
		mCallBack = callBack;
		Calendar calendar = Calendar.getInstance();
		startYear = calendar.get(Calendar.YEAR);

		View view = LayoutInflater.from(context).inflate(R.layout.time_layout, null);
		wv_year = (WheelView) view.findViewById(R.id.year);
		// Eleven years starting with the current one; index 0 is startYear, so the chosen year is
		// always startYear plus the index.
		wv_year.setAdapter(new NumericWheelAdapter(startYear, startYear + 10));

		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		// Calendar months are 0-based, the same as an index into the 1..12 adapter, so index 6
		// shows "07".
		wv_month.setCurrentItem(calendar.get(Calendar.MONTH));

		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		wv_day.setCyclic(true);
		wv_day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

		wv_hour = (WheelView) view.findViewById(R.id.hour);
		wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hour.setCyclic(true);
		wv_hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));

		wv_mins = (WheelView) view.findViewById(R.id.mins);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(calendar.get(Calendar.MINUTE));

		// 年或月变了，日的滚轮跟着换成那个月的天数
		OnWheelChangedListener daysListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(startYear + wv_year.getCurrentItem(), wv_month.getCurrentItem(), 1);
				int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				wv_day.setAdapter(new NumericWheelAdapter(1, maxDay));
				// setAdapter keeps the old day index, so it is clamped here: day 31 (index 30)
				// followed by a 30-day month becomes index 29.
				if (wv_day.getCurrentItem() > maxDay - 1) {
					wv_day.setCurrentItem(maxDay - 1);
				}
			}
		};
		// The listener is attached only after the start positions are set, so those setCurrentItem
		// calls do not rebuild the day wheel.
		wv_year.addChangingListener(daysListener);
		wv_month.addChangingListener(daysListener);

		setTitle("请选择时间");
		setView(view);
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button leads here. Indices 0, 6, 14, 19, 30 give startYear, 7, 15, 19
		// and 30, with month and day turned 1-based.
		mCallBack.onDateTimeSet(startYear + wv_year.getCurrentItem(), wv_month.getCurrentItem() + 1,
				wv_day.getCurrentItem() + 1, wv_hour.getCurrentItem(), wv_mins.getCurrentItem());
	}

	public interface OnDateTimeSetListener {
		void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute);
	}
}
