/*
 * Shows DAYS_SHOWN day cells, each a weekday over a date, in a horizontally scrolling row starting
 * today. Clicking a cell selects its index, re-marks the selected cell's background and sends the
 * start of that day to the listener as a millisecond string. The selected index starts at 0, so
 * today is picked until a cell is clicked.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A strip of the coming days, today first. Picking a day tells the listener the start of that day
 * (epoch milliseconds, as a string); setting the listener tells it the day already picked.
 */
public class CalendarView extends HorizontalScrollView {

	public static final int DAYS_SHOWN = 14;

	public interface CalendarViewListener {
		public void onTimeChanged(String timeInMillis);
	}

	private final LinearLayout mDays;
	private CalendarViewListener mListener;
	/**
	 * Days after today of the picked cell, from 0 to DAYS_SHOWN - 1.
	 */
	private int mSelected;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDays = new LinearLayout(context);
		mDays.setOrientation(LinearLayout.HORIZONTAL);
		addView(mDays);
		SimpleDateFormat format = new SimpleDateFormat("EEE\ndd", Locale.getDefault());
		for (int i = 0; i < DAYS_SHOWN; i++) {
			final int index = i;
			TextView day = new TextView(context);
			day.setGravity(Gravity.CENTER);
			int padding = getResources().getDimensionPixelSize(R.dimen.scheduling_calendar_day_padding);
			day.setPadding(padding, padding, padding, padding);
			day.setText(format.format(dayStart(i).getTime()));
			day.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			mDays.addView(day);
		}
		markSelected();
	}

	public void setCalendarViewListener(CalendarViewListener listener) {
		mListener = listener;
		// A new listener is told the current pick at once, so it does not wait for a click to
		// learn the day.
		notifyListener();
	}

	/**
	 * Picks the day this many days after today.
	 */
	private void select(int dayIndex) {
		mSelected = dayIndex;
		markSelected();
		notifyListener();
	}

	private void markSelected() {
		for (int i = 0; i < mDays.getChildCount(); i++) {
			View day = mDays.getChildAt(i);
			day.setSelected(i == mSelected);
			day.setBackgroundResource(i == mSelected ? R.drawable.scheduling_calendar_day_selected : 0);
		}
	}

	private void notifyListener() {
		if (mListener != null) {
			mListener.onTimeChanged(String.valueOf(dayStart(mSelected).getTimeInMillis()));
		}
	}

	/**
	 * Midnight today plus daysFromToday in the device time zone; adding after zeroing lets
	 * Calendar roll into the next month, e.g. the 31st plus 1 gives the 1st.
	 */
	private static Calendar dayStart(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, daysFromToday);
		return day;
	}
}
