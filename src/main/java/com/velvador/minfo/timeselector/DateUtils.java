/*
 * Checks whether a string strictly matches a date pattern; a null string is simply reported as
 * invalid.
 */
package com.velvador.minfo.timeselector;

import java.text.SimpleDateFormat;

public class DateUtils {

	public static boolean isValidDate(String theDate, String pattern) {
		boolean valid;
		if (!isNull(theDate)) {
			SimpleDateFormat format = new SimpleDateFormat(
					 pattern);
			// Strict parsing rejects out-of-range fields, so "2023-02-30" with "yyyy-MM-dd" fails
			// rather than rolling over, and any parse failure yields false.
			format.setLenient(false);
			try {
				valid = format.format(format.parse(theDate)).equals(theDate);
			} catch (Exception e) {
				valid = false;
			}
		} else
			valid = false;
		return valid;

	}

	public static boolean isNull(String theDate) {
		boolean result;
		if (theDate == null)
			result = true;
		else
			result = false;
		return result;
	}

}
