package com.zalnovio.app.utils.businesshours;

import java.util.ArrayList;

/**
 * The opening ranges of one day of the week (0 Sunday ... 6 Saturday). A day with no ranges is
 * closed all day.
 */
public class OpeningDay {

	/**
	 * Not reduced here; setOpeningDay files the day under day % 7.
	 */
	private int mDay;
	private ArrayList<OpeningHours> mDayHours;

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		mDay = day;
	}

	/**
	 * Null when the day has no hours.
	 */
	public ArrayList<OpeningHours> getDayHours() {
		return mDayHours;
	}

	public void setDayHours(ArrayList<OpeningHours> dayHours) {
		mDayHours = dayHours;
	}

	/**
	 * A null list means closed. The seconds may exceed one day when this day is checked as
	 * yesterday for an overnight range.
	 */
	boolean covers(int secondsFromDayStart) {
		if (mDayHours != null) {
			for (OpeningHours hours : mDayHours) {
				if (hours.covers(secondsFromDayStart)) {
					return true;
				}
			}
		}
		return false;
	}
}
