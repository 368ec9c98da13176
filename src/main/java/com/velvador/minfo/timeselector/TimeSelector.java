/*
 * Drives year, month, day and optional hour and minute wheels inside a supplied view, and reads
 * them back as a date string. initWheels must run before getSelectedTime, since it looks up the
 * wheels and fills their adapters. Every wheel stores a zero-based index, so years are offset by
 * MIN_YEAR and months and days by one. Changing the year or month swaps the day wheel's adapter to
 * the matching month length, using the shared long and short month lists.
 */
package com.velvador.minfo.timeselector;

import android.view.View;

import com.velvador.minfo.R;

import java.util.Arrays;
import java.util.List;

public class TimeSelector {

	private boolean showTime;
	private WheelView yearWheel, monthWheel, dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private View view;
	/**
	 * Year wheel index 0 stands for this year, and MAX_YEAR closes the adapter range.
	 */
	private static int MIN_YEAR = 1915;
	private static int MAX_YEAR = 2100;
	/**
	 * This is read by initWheels to scale the wheel text, so it must be set before that call.
	 */
	public int screenHeight;

	public TimeSelector(View view, boolean isShowTime) {

		this.view = view;
		this.showTime = isShowTime;
		setView(view);
	}

	public String getSelectedTime() {
		StringBuffer timeString = new StringBuffer();
		// Date-only output is not zero-padded: year index 105, month index 2 and day index 8 give
		// "2020-3-9".
		if (!showTime) {
			timeString.append(yearWheel.getCurrentItem() + MIN_YEAR).append("-")
					.append(monthWheel.getCurrentItem() + 1).append("-")
					.append(dayWheel.getCurrentItem() + 1);
		} else {
			String month, day, hour, minute;
			// With time shown, month, day, hour and minute are padded to two digits, as in
			// "2020-03-09 07:05".
			month = ((monthWheel.getCurrentItem() + 1) < 10) ? "0"
					+ (monthWheel.getCurrentItem() + 1) : ""
					+ (monthWheel.getCurrentItem() + 1);
			day = ((dayWheel.getCurrentItem() + 1) < 10) ? "0" + (dayWheel.getCurrentItem() + 1)
					: ""
					+ (dayWheel.getCurrentItem() + 1);
			hour = ((hourWheel.getCurrentItem()) < 10) ? "0" + hourWheel.getCurrentItem() : ""
					+ hourWheel.getCurrentItem();
			minute = ((minuteWheel.getCurrentItem()) < 10) ? "0" + minuteWheel.getCurrentItem() : ""
					+ minuteWheel.getCurrentItem();
			timeString.append(yearWheel.getCurrentItem() + MIN_YEAR).append("-")
					.append(month).append("-").append(day).append(" ")
					.append(hour).append(":").append(minute);
		}
		return timeString.toString();
	}

	
	/**
	 * month is zero-based here, as in initWheels; hour and minute start at zero.
	 */
	public void initDate(int year, int month, int day) {
		initWheels(year, month, day, 0, 0);
	}


	/**
	 * month is a zero-based index (0 is January) while day is one-based; year is placed as an
	 * offset from MIN_YEAR.
	 */
	public void initWheels(int year, int month, int day, int hour, int minute) {
		String longMonths[] = { "1", "3", "5", "7", "8", "10", "12" };
		String shortMonths[] = { "4", "6", "9", "11" };
		// Month numbers are kept as strings and compared against the month index plus one to
		// choose 31 or 30 days; February is in neither list.
		final List listLong = Arrays.asList(longMonths);
		final List listShort = Arrays.asList(shortMonths);

		/* 年 */
		yearWheel = (WheelView) view.findViewById(R.id.year);
		yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR)); 
		yearWheel.setCyclic(true); 
		yearWheel.setLabel("年");
		yearWheel.setCurrentItem(year - MIN_YEAR); 

		/* 月 */
		monthWheel = (WheelView) view.findViewById(R.id.month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12)); 
		monthWheel.setCyclic(true); 
		monthWheel.setLabel("月"); 
		monthWheel.setCurrentItem(month); 

		/* 日 */
		dayWheel = (WheelView) view.findViewById(R.id.day);
		dayWheel.setCyclic(true); 

		// February gets 29 days in leap years: 2000 (divisible by 400) and 2024 qualify, while
		// 1900 (divisible by 100 only) does not.
		if (listLong.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 31)); 
		} else if (listShort.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 30)); 
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			else
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
		}
		dayWheel.setLabel("日"); 
		dayWheel.setCurrentItem(day - 1);

		/* 时 */
		hourWheel = (WheelView) view.findViewById(R.id.hour);
		/* 分 */
		minuteWheel = (WheelView) view.findViewById(R.id.min);

		// Without time, the hour and minute wheels are hidden and left without adapters or
		// positions.
		if (showTime) {
			hourWheel.setVisibility(View.VISIBLE);
			minuteWheel.setVisibility(View.VISIBLE);
			hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
			hourWheel.setCyclic(true);
			hourWheel.setLabel("时");
			hourWheel.setCurrentItem(hour);

			minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
			minuteWheel.setCyclic(true);
			minuteWheel.setLabel("分");
			minuteWheel.setCurrentItem(minute);

		} else {
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
		}

		// 添加change事件
		yearWheel.addChangingListener(new OnWheelChangedListener() { 
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 判断大小月及是否闰年,用来确定"日"的数据
				int n_year = newValue + MIN_YEAR;
				// The month comes from the month wheel's current position and the year from the
				// new value, since the year wheel is what moved.
				if (listLong.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (listShort.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((n_year % 4 == 0 && n_year % 100 != 0)
							|| (n_year % 400 == 0))
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					else
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		});

		// 添加change事件
		monthWheel.addChangingListener(new OnWheelChangedListener() { 
			@Override
			public void onChanged(WheelView wheel, int old_month, int newValue) {
				// 判断大小月及是否闰年,用来确定"日"的数据
				int n_month = newValue + 1;
				if (listLong.contains(String.valueOf(n_month))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (listShort.contains(String.valueOf(n_month))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((yearWheel.getCurrentItem() + MIN_YEAR) % 4 == 0 && (yearWheel
							.getCurrentItem()
							+ MIN_YEAR) % 100 != 0)
							|| ((yearWheel.getCurrentItem() + MIN_YEAR) % 400 == 0))
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					else
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		});

		int textSize = 0;
		if (showTime) {
			// Integer division runs first: a 1920-pixel height gives 19 * 3 = 57 with time shown,
			// or 76 without, and a height under 100 gives 0.
			textSize = (screenHeight / 100) * 3;
		} else {
			textSize = (screenHeight / 100) * 4;
		}
		dayWheel.textSize = textSize;
		monthWheel.textSize = textSize;
		yearWheel.textSize = textSize;
		hourWheel.textSize = textSize;
		minuteWheel.textSize = textSize;
	}

	public void setView(View v) {
		this.view = v;
	}

}
