package com.zalnovio.app.utils.DateTime;

import android.content.Context;

import com.zalnovio.app.ILocalization;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and times the way the app's publisher set them in the translation table: the
 * patterns (SimpleDateFormat syntax) under "_shortDatePattern", "_mediumDatePattern",
 * "_shortTimePattern" and "_mediumTimePattern", the first day of the week under
 * "_firstDayOfWeek" (0 for Sunday to 6 for Saturday), and the names of months and days under
 * "_month1".."_month12", "_month1s".., "_day1".."_day7" and "_day1s".. (day 1 is Sunday). Whatever
 * the table lacks is taken from the device's locale.
 */
class PublisherFormatter implements DateTimeFormatter.FormattingSupplier {
	/**
	 * Keys are looked up as written, braces and $ included.
	 */
	private static final String KEY_SHORT_DATE_PATTERN = "{$_shortDatePattern}";
	private static final String KEY_MEDIUM_DATE_PATTERN = "{$_mediumDatePattern}";
	private static final String KEY_SHORT_TIME_PATTERN = "{$_shortTimePattern}";
	private static final String KEY_MEDIUM_TIME_PATTERN = "{$_mediumTimePattern}";
	private static final String KEY_FIRST_DAY_OF_WEEK = "{$_firstDayOfWeek}";

	private static final int MONTHS_COUNT = 12;
	private static final int DAYS_COUNT = 7;

	private final ILocalization mLocalization;

	PublisherFormatter(ILocalization localization) {
		mLocalization = localization;
	}

	@Override
	public String format(int field, Date date, int format) {
		String pattern;
		switch (field) {
			case DateTimeFormatter.OUTPUT_DATE:
				pattern = getDatePattern(format);
				break;
			case DateTimeFormatter.OUTPUT_TIME:
			case DateTimeFormatter.OUTPUT_TIME_LIST:
				// Times in lists are written like any other time.
				pattern = getTimePattern(format);
				break;
			default:
				// The date and time patterns are joined by a space, so "dd/MM/yy" and "HH:mm" give
				// "dd/MM/yy HH:mm".
				pattern = getDatePattern(format) + " " + getTimePattern(format);
				break;
		}
		// A new formatter is built on each call, so a change in the table or the locale shows at
		// once.
		return new SimpleDateFormat(pattern, getDateFormatSymbols()).format(date);
	}

	/**
	 * The publisher's first day of the week, counted from 0 for Sunday; the device locale's when
	 * the table holds no valid one.
	 */
	@Override
	public int getFirstDayOfWeek() {
		String value = translate(KEY_FIRST_DAY_OF_WEEK);
		if (value != null) {
			try {
				// Surrounding spaces are allowed, so " 1 " means Monday.
				int day = Integer.parseInt(value.trim());
				// Out-of-range values like "7" and non-numbers like "Mon" fall back to the locale.
				if (0 <= day && day < DAYS_COUNT) {
					return day;
				}
			} catch (NumberFormatException e) {
			}
		}
		// Calendar counts Sunday as 1, so subtracting SUNDAY gives 0 for Sunday.
		return Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY;
	}

	/**
	 * True when the publisher's short time pattern counts hours from 0 to 23 or 1 to 24.
	 */
	@Override
	public boolean uses24HoursFormat(Context context) {
		// Only the short pattern decides, even where medium times are shown. Patterns using 'h' or
		// 'K' count as 12-hour.
		String pattern = getTimePattern(DateTimeFormatter.FORMAT_SHORT);
		return pattern.indexOf('H') >= 0 || pattern.indexOf('k') >= 0;
	}

	private String getDatePattern(int format) {
		boolean medium = format == DateTimeFormatter.FORMAT_MEDIUM;
		String pattern = translate(medium ? KEY_MEDIUM_DATE_PATTERN : KEY_SHORT_DATE_PATTERN);
		if (pattern == null) {
			// Falls back to the locale's own pattern so it can still be joined with a publisher's
			// time pattern.
			pattern = ((SimpleDateFormat) DateFormat.getDateInstance(medium ? DateFormat.MEDIUM : DateFormat.SHORT)).toPattern();
		}
		return pattern;
	}

	private String getTimePattern(int format) {
		boolean medium = format == DateTimeFormatter.FORMAT_MEDIUM;
		String pattern = translate(medium ? KEY_MEDIUM_TIME_PATTERN : KEY_SHORT_TIME_PATTERN);
		if (pattern == null) {
			pattern = ((SimpleDateFormat) DateFormat.getTimeInstance(medium ? DateFormat.MEDIUM : DateFormat.SHORT)).toPattern();
		}
		return pattern;
	}

	/**
	 * The device locale's symbols, with each set of month or day names replaced by the
	 * publisher's when the table holds the whole set.
	 */
	private DateFormatSymbols getDateFormatSymbols() {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
		String[] months = getNames("{$_month", "}", MONTHS_COUNT, 0);
		if (months != null) {
			symbols.setMonths(months);
		}
		// Short names use the same numbers followed by "s", as in "{$_month1s}".
		String[] shortMonths = getNames("{$_month", "s}", MONTHS_COUNT, 0);
		if (shortMonths != null) {
			symbols.setShortMonths(shortMonths);
		}
		// Week day arrays are indexed by Calendar.SUNDAY (1) to SATURDAY (7); index 0 is unused.
		String[] weekdays = getNames("{$_day", "}", DAYS_COUNT, 1);
		if (weekdays != null) {
			symbols.setWeekdays(weekdays);
		}
		String[] shortWeekdays = getNames("{$_day", "s}", DAYS_COUNT, 1);
		if (shortWeekdays != null) {
			symbols.setShortWeekdays(shortWeekdays);
		}
		return symbols;
	}

	/**
	 * Reads the names prefix + 1 + suffix to prefix + count + suffix into an array starting at
	 * offset; null when any of them is missing.
	 */
	private String[] getNames(String prefix, String suffix, int count, int offset) {
		// For days with offset 1, this is an array of 8: [0] is "" and [1]..[7] come from
		// "{$_day1}".."{$_day7}".
		String[] names = new String[count + offset];
		for (int i = 0; i < offset; i++) {
			// Unused leading slots get empty strings rather than null.
			names[i] = "";
		}
		for (int i = 1; i <= count; i++) {
			String name = translate(prefix + i + suffix);
			if (name == null) {
				// A partial set is dropped whole, so the locale's names never mix with the
				// publisher's.
				return null;
			}
			names[offset + i - 1] = name;
		}
		return names;
	}

	/**
	 * The table's value for key, or null when it has none.
	 */
	private String translate(String key) {
		String value = mLocalization.getTranslatedString(key, null, null);
		// An empty translation counts as missing, so the locale is used instead of an empty
		// pattern or name.
		return (value == null || value.length() == 0) ? null : value;
	}
}
