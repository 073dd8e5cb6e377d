package com.zalnovio.app.utils.DateTime;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats dates and times the way the device's locale writes them.
 */
class DeviceFormatter implements DateTimeFormatter.FormattingSupplier {

	@Override
	public String format(int field, Date date, int format) {
		// Any format other than FORMAT_MEDIUM is written short.
		int style = toDateFormatStyle(format);
		DateFormat dateFormat;
		switch (field) {
			case DateTimeFormatter.OUTPUT_DATE:
				dateFormat = DateFormat.getDateInstance(style);
				break;
			case DateTimeFormatter.OUTPUT_TIME:
			case DateTimeFormatter.OUTPUT_TIME_LIST:
				// Times in lists are written like any other time.
				dateFormat = DateFormat.getTimeInstance(style);
				break;
			// Any other field gets the date and the time, both in the same style.
			default:
				dateFormat = DateFormat.getDateTimeInstance(style, style);
				break;
		}
		// The instance is fetched on each call, so a change of locale shows on the next one.
		return dateFormat.format(date);
	}

	/**
	 * The locale's first day of the week, counted from 0 for Sunday to 6 for Saturday.
	 */
	@Override
	public int getFirstDayOfWeek() {
		// Calendar counts Sunday as 1, so Monday (2) becomes 1.
		return Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY;
	}

	/**
	 * Follows the 12/24-hour choice in the device settings.
	 */
	@Override
	public boolean uses24HoursFormat(Context context) {
		return android.text.format.DateFormat.is24HourFormat(context);
	}

	private static int toDateFormatStyle(int format) {
		return format == DateTimeFormatter.FORMAT_MEDIUM ? DateFormat.MEDIUM : DateFormat.SHORT;
	}
}
