package com.zalnovio.app.utils.businesshours;

/**
 * One opening range of a day, in seconds from that day's midnight. An end at or before the start
 * runs past midnight into the next day (e.g. 22:00 - 02:00).
 */
public class OpeningHours {

	private int mStartTime;
	private int mEndTime;

	public int getStartTime() {
		return mStartTime;
	}

	public void setStartTime(int startTime) {
		mStartTime = startTime;
	}

	public int getEndTime() {
		return mEndTime;
	}

	public void setEndTime(int endTime) {
		mEndTime = endTime;
	}

	/**
	 * Whether the range, taken from its own day's midnight, covers that many seconds; a range
	 * past midnight also covers seconds beyond one day.
	 */
	boolean covers(int secondsFromDayStart) {
		// For example, 22:00–02:00 is 79200–7200, and the end becomes 93600. 01:00 the next day,
		// asked as 90000, is covered. When start equals end, the range spans a full 24 hours.
		int end = mEndTime <= mStartTime ? mEndTime + OpeningTime.SECONDS_IN_DAY : mEndTime;
		// The end is exclusive.
		return mStartTime <= secondsFromDayStart && secondsFromDayStart < end;
	}
}
