package com.zalnovio.app.utils.businesshours;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A branch's business hours: always open, or the opening ranges of each day of the week, kept by
 * day number (0 Sunday ... 6 Saturday). Days with no entry are closed.
 */
public class OpeningTime {

	/**
	 * 86400.
	 */
	static final int SECONDS_IN_DAY = 24 * 60 * 60;

	private boolean mAlwaysOpen;
	/**
	 * The branch's offset from UTC in hours; NaN when unknown, and the device's time zone is used.
	 */
	private double mTimezoneOffset = Double.NaN;
	private final HashMap<Integer, OpeningDay> mOpeningDays = new HashMap<Integer, OpeningDay>();

	public boolean getAlwaysOpen() {
		return mAlwaysOpen;
	}

	public void setAlwaysOpen(boolean alwaysOpen) {
		mAlwaysOpen = alwaysOpen;
	}

	public double getTimezoneOffset() {
		return mTimezoneOffset;
	}

	public void setTimezoneOffset(double timezoneOffset) {
		mTimezoneOffset = timezoneOffset;
	}

	public HashMap<Integer, OpeningDay> getOpeningDays() {
		return mOpeningDays;
	}

	/**
	 * Adds or replaces the day with the same number of the week.
	 */
	public void setOpeningDay(OpeningDay openingDay) {
		// Day 7 is filed as 0. A negative day keeps a negative key, which isOpenAt never looks up.
		mOpeningDays.put(openingDay.getDay() % 7, openingDay);
	}

	public boolean isOpenNow() {
		return isOpenAt(System.currentTimeMillis());
	}

	/**
	 * Whether the branch is open at that moment, on the branch's clock: open when always open, or
	 * when a range of that day covers the time, or a range of the day before runs past midnight
	 * over it.
	 */
	public boolean isOpenAt(long timeMillis) {
		if (mAlwaysOpen) {
			return true;
		}
		Calendar calendar;
		if (Double.isNaN(mTimezoneOffset)) {
			// Uses the device's zone, including its daylight-saving shifts.
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeMillis);
		} else {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Shifting the instant and reading it in UTC gives the branch's wall clock with no
			// daylight saving. Fractional offsets work; 5.5 h adds 19,800,000 ms.
			calendar.setTimeInMillis(timeMillis + (long) (mTimezoneOffset * 60 * 60 * 1000));
		}
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 to 6.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
				+ calendar.get(Calendar.SECOND);
		OpeningDay today = mOpeningDays.get(day);
		// Adding 6 rather than subtracting 1 keeps the index positive: Sunday (0) maps to Saturday
		// (6).
		OpeningDay yesterday = mOpeningDays.get((day + 6) % 7);
		// Yesterday's ranges are asked at seconds plus a day. For example, Saturday 22:00–02:00
		// covers Sunday 01:00 as 90000.
		return (today != null && today.covers(seconds))
				|| (yesterday != null && yesterday.covers(seconds + SECONDS_IN_DAY));
	}
}
