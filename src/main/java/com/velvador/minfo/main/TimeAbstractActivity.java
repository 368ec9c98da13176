package com.velvador.minfo.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.velvador.minfo.R;
import com.velvador.minfo.timeselector.RemindPeriod;
import com.velvador.minfo.timeselector.ScreenInfo;
import com.velvador.minfo.timeselector.TimeSelector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.support.AppHelper;

/**
 * Base of the screens that pick a time: selectTime opens the year/month/day/hour/minute wheels
 * (TimeSelector) at the given time, and hands the picked "yyyy-MM-dd HH:mm" to timeCallback. For a
 * reminder view the dialog also offers the repeat period and the lunar calendar.
 */
public abstract class TimeAbstractActivity extends AbstractActivity {

	/**
	 * @param time the picked time, "yyyy-MM-dd HH:mm"
	 * @param view the view selectTime was called with
	 * @param remindPeriod the repeat period (SINGLE_TIME but for reminder views)
	 * @param lunar whether the time is meant in the lunar calendar
	 */
	protected abstract void timeCallback(String time, View view, RemindPeriod remindPeriod, boolean lunar);

	/** Whether the view picks a reminder, so the dialog offers repeat period and lunar calendar. */
	protected boolean isRemindView(View view) {
		return false;
	}

	protected void selectTime(final View view, String time) {
		Calendar cal = Calendar.getInstance();
		Date date = parseTime(time);
		if (date != null) {
			cal.setTime(date);
		}
		final View content = getLayoutInflater().inflate(R.layout.time_selector, null);
		final TimeSelector selector = new TimeSelector(content, true);
		selector.screenHeight = new ScreenInfo(this).getScreenHeight();
		selector.initWheels(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

		final boolean remind = isRemindView(view);
		final Spinner periods = (Spinner) content.findViewById(R.id.remind_period);
		final CheckBox lunar = (CheckBox) content.findViewById(R.id.remind_lunar);
		if (remind) {
			periods.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
					getResources().getStringArray(R.array.remind_periods)));
		} else {
			content.findViewById(R.id.remind_options).setVisibility(View.GONE);
		}

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_time_title).setView(content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RemindPeriod period = remind ? RemindPeriod.values()[periods.getSelectedItemPosition()]
								: RemindPeriod.SINGLE_TIME;
						timeCallback(selector.getSelectedTime(), view, period, remind && lunar.isChecked());
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
		AppHelper.styleDialog(dialog);
	}

	private static Date parseTime(String time) {
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			try {
				return new SimpleDateFormat(pattern).parse(time);
			} catch (ParseException | NullPointerException e) {
				// try the next form
			}
		}
		return null;
	}
}
