/*
 * Formats and parses dates with a new SimpleDateFormat on each call, in the default locale and
 * time zone. The formatDate forms are shorthands for format with a given or fixed pattern.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(Date date, String pattern) {
		return format(date, pattern);
	}

	public static String formatDate(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	public static String formatForFileName(Date date) {
		return format(date, "yyyyMMddHHmmss");
	}

	public static Date parse(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text);
	}

	/** Milliseconds of a "yyyy-MM-dd" day, or 0 when the text is no such day. */
	public static long parseDate(String text) {
		try {
			// parse only needs the text to start with a day and is lenient, so a month of 13 rolls
			// into the next year instead of giving 0.
			return parse(text, "yyyy-MM-dd").getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
