package com.velvador.minfo.timeselector;

import android.icu.util.ChineseCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts reminder times between the solar and the lunar calendar. Both sides use the text form
 * "yyyy-MM-dd HH:mm"; on the lunar side yyyy is the solar year in which that lunar year begins.
 */
public class LunarUtils {

	private static final String PATTERN = "yyyy-MM-dd HH:mm";

	/** ChineseCalendar counts its extended years from 2637 BC. */
	private static final int YEAR_OFFSET = 2637;

	public static String solarToLunar(String solar) {
		Date date = parse(solar);
		ChineseCalendar lunar = new ChineseCalendar(date);
		Calendar solarCal = Calendar.getInstance();
		solarCal.setTime(date);
		return String.format("%04d-%02d-%02d %02d:%02d", lunar.get(ChineseCalendar.EXTENDED_YEAR) - YEAR_OFFSET,
				lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DAY_OF_MONTH),
				solarCal.get(Calendar.HOUR_OF_DAY), solarCal.get(Calendar.MINUTE));
	}

	public static String lunarToSolar(String lunarText) {
		Date time = parse(lunarText);
		Calendar fields = Calendar.getInstance();
		fields.setTime(time);
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.clear();
		lunar.set(ChineseCalendar.EXTENDED_YEAR, fields.get(Calendar.YEAR) + YEAR_OFFSET);
		lunar.set(ChineseCalendar.MONTH, fields.get(Calendar.MONTH));
		lunar.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		lunar.set(ChineseCalendar.DAY_OF_MONTH, fields.get(Calendar.DAY_OF_MONTH));
		Calendar solar = Calendar.getInstance();
		solar.setTime(lunar.getTime());
		solar.set(Calendar.HOUR_OF_DAY, fields.get(Calendar.HOUR_OF_DAY));
		solar.set(Calendar.MINUTE, fields.get(Calendar.MINUTE));
		return new SimpleDateFormat(PATTERN).format(solar.getTime());
	}

	/** The lunar time as a person reads it; an unreadable time is refused. */
	public static String formatLunarDate(String lunarText) {
		Date time = parse(lunarText);
		Calendar fields = Calendar.getInstance();
		fields.setTime(time);
		return String.format("%d/%d/%d %02d:%02d", fields.get(Calendar.YEAR), fields.get(Calendar.MONTH) + 1,
				fields.get(Calendar.DAY_OF_MONTH), fields.get(Calendar.HOUR_OF_DAY), fields.get(Calendar.MINUTE));
	}

	private static Date parse(String text) {
		try {
			return new SimpleDateFormat(PATTERN).parse(text);
		} catch (ParseException | NullPointerException e) {
			throw new IllegalArgumentException("not a time: " + text);
		}
	}
}
