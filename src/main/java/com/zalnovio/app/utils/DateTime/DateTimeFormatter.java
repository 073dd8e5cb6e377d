/*
 * Turns dates and times into text through a FormattingSupplier that is chosen again on every call.
 * When the preference use_device_locale_format_date_time is true a DeviceFormatter is used;
 * otherwise a PublisherFormatter is built from the injected ILocalization. Each public overload
 * picks an output kind, uses FORMAT_SHORT when no style is given, and converts millis to a Date
 * before handing off. Because the choice is made per call, a change to the preference applies from
 * the next call on.
 */
package com.zalnovio.app.utils.DateTime;

import android.content.Context;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeFormatter {
	
	public static final int FORMAT_SHORT = 0;
	public static final int FORMAT_MEDIUM = FORMAT_SHORT+1;

	/**
	 * Output kinds passed as the field argument of FormattingSupplier.format, numbered 0 to 3 in
	 * declaration order.
	 */
	protected static final int OUTPUT_DATE = 0;
	protected static final int OUTPUT_TIME = OUTPUT_DATE+1;
	protected static final int OUTPUT_DATE_TIME = OUTPUT_TIME+1;
	protected static final int OUTPUT_TIME_LIST = OUTPUT_DATE_TIME+1;
	
	public static int getFirstDayOfWeek()
	{
		return getFormatter().getFirstDayOfWeek();
	}

	public static boolean uses24HoursFormat(Context context) {
		return getFormatter().uses24HoursFormat(context);
	}
	

	public static String formatDate(long millis) {
		return format(OUTPUT_DATE, millis, FORMAT_SHORT);
	}

	public static String formatDate(long millis, int style) {
		return format(OUTPUT_DATE, millis, style);
	}

	public static String formatDate(Date date) {
		return format(OUTPUT_DATE, date, FORMAT_SHORT);
	}

	public static String formatDate(Date date, int style) {
		return format(OUTPUT_DATE, date, style);
	}

	public static String formatTime(long millis) {
		return format(OUTPUT_TIME, millis, FORMAT_SHORT);
	}

	public static String formatTime(long millis, int style) {
		return format(OUTPUT_TIME, millis,style);
	}


	/**
	 * Parses a 24-hour HH:mm string and formats it in the short style; a string that fails to
	 * parse comes back unchanged, so "14:30" is reformatted while "noon" is returned as it is.
	 */
	public static String formatTime(String timeStr){
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");	
		Date dateTime = null;
		try {
			dateTime = formatter.parse(timeStr);
		} catch (ParseException e1) {
		}
		if (dateTime != null){
			return formatTime(dateTime);
		}else{
			return timeStr;
		}			

	}

	public static String formatTime(Date date) {
		return format(OUTPUT_TIME, date, FORMAT_SHORT);
	}

	public static String formatTime(Date date, int style) {
		return format(OUTPUT_TIME, date, style);
	}
	
	public static String formatTimeList(long millis) {
		return format(OUTPUT_TIME_LIST, millis, FORMAT_SHORT);
	}

	public static String formatTimeList(long millis, int style) {
		return format(OUTPUT_TIME_LIST, millis, style);
	}

	public static String formatTimeList(Date date) {
		return format(OUTPUT_TIME_LIST, date, FORMAT_SHORT);
	}

	public static String formatTimeList(Date date, int style) {
		return format(OUTPUT_TIME_LIST, date, style);
	}
	/**
	 * Works like the String form of formatTime but produces the time-list output kind.
	 */
	public static String formatTimeList(String timeStr){
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");	
		Date dateTime = null;
		try {
			dateTime = formatter.parse(timeStr);
		} catch (ParseException e1) {
		}
		if (dateTime != null){
			return formatTimeList(dateTime);
		}else{
			return timeStr;
		}
	}
	
	public static String formatDateTime(long millis) {
		return format(OUTPUT_DATE_TIME, millis, FORMAT_SHORT);
	}

	public static String formatDateTime(long millis, int style) {
		return format(OUTPUT_DATE_TIME, millis, style);
	}

	public static String formatDateTime(Date date) {
		return format(OUTPUT_DATE_TIME, date, FORMAT_SHORT);
	}

	public static String formatDateTime(Date date, int style) {
		return format(OUTPUT_DATE_TIME, date, style);
	}

	/**
	 * millis are epoch milliseconds, as taken by the Date constructor.
	 */
	private static String format(int field, long millis, int style) {
		return format(field, new Date(millis), style);
	}

	private static String format(int field, Date date, int style) {
		return getFormatter().format(field, date, style);
	}

	/**
	 * Implemented by DeviceFormatter and PublisherFormatter; field is one of the OUTPUT_ codes and
	 * format is one of the FORMAT_ styles.
	 */
	protected interface FormattingSupplier {
		public String format(int field, Date date, int format);
		public int getFirstDayOfWeek();
		public boolean uses24HoursFormat(Context context);
	}

	/**
	 * Uses the publisher formatter when the preference has never been set.
	 */
	private static FormattingSupplier getFormatter() {
		boolean useDeviceFormatting = PreferencesWrapper.getBooleanValue("use_device_locale_format_date_time", false);
		if (useDeviceFormatting) {
			return new DeviceFormatter();
		} else {
			ILocalization localization = Injector.getInstance().inject(ILocalization.class);
			return new PublisherFormatter(localization);
		}
		
	}

}
