package com.velvador.minfo.timeselector;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts reminder times between the solar and the lunar calendar. Both sides use the text form
 * "yyyy-MM-dd HH:mm"; on the lunar side yyyy is the solar year in which that lunar year begins
 * (a leap month reads as the month it follows). Reminders are stored as solar times.
 */
public class LunarUtils {

	private static final Pattern TIME = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}) (\\d{1,2}):(\\d{1,2})");

	/** ChineseCalendar counts its extended years from 2637 BC. */
	private static final int YEAR_OFFSET = 2637;

	public static String solarToLunar(String solar) {
		int[] f = fields(solar);
		Calendar solarCal = Calendar.getInstance();
		solarCal.clear();
		solarCal.set(f[0], f[1] - 1, f[2], f[3], f[4]);
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.setTimeInMillis(solarCal.getTimeInMillis());
		return String.format("%04d-%02d-%02d %02d:%02d", lunar.get(ChineseCalendar.EXTENDED_YEAR) - YEAR_OFFSET,
				lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DAY_OF_MONTH), f[3], f[4]);
	}

	public static String lunarToSolar(String lunarText) {
		int[] f = fields(lunarText);
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.clear();
		lunar.set(ChineseCalendar.EXTENDED_YEAR, f[0] + YEAR_OFFSET);
		lunar.set(ChineseCalendar.MONTH, f[1] - 1);
		lunar.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		lunar.set(ChineseCalendar.DAY_OF_MONTH, f[2]);
		Calendar solar = Calendar.getInstance();
		solar.setTimeInMillis(lunar.getTimeInMillis());
		return String.format("%04d-%02d-%02d %02d:%02d", solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1,
				solar.get(Calendar.DAY_OF_MONTH), f[3], f[4]);
	}

	/** The lunar date of a (solar) reminder time as a person reads it; an unreadable time is refused. */
	public static String formatLunarDate(String remindTime) {
		int[] f = fields(solarToLunar(remindTime));
		return String.format("%d/%d/%d %02d:%02d", f[0], f[1], f[2], f[3], f[4]);
	}

	private static int[] fields(String text) {
		Matcher m = TIME.matcher(text == null ? "" : text.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("not a time: " + text);
		}
		int[] f = new int[5];
		for (int i = 0; i < 5; i++) {
			f[i] = Integer.parseInt(m.group(i + 1));
		}
		return f;
	}
}
