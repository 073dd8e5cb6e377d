package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses input that would leave more than the given number of digits after the decimal point.
 */
public class DecimalDigitsInputFilter implements InputFilter
{
	private final int mDigitsAfterPoint;

	public DecimalDigitsInputFilter(int digitsAfterPoint)
	{
		mDigitsAfterPoint = digitsAfterPoint;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// The text as it would be after the edit: the kept prefix, the new input, the kept suffix.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		int point = result.indexOf('.');
		// With 2 digits allowed, "1.25" passes while "1.255" and "1.2.5" are refused; returning ""
		// drops the edit, null keeps it.
		if (point >= 0 && (result.length() - point - 1 > mDigitsAfterPoint || result.indexOf('.', point + 1) >= 0))
		{
			return "";
		}
		return null;
	}
}
