/*
 * Each test starts from a first run, takes the first table from the database, and stores one
 * encrypted row in it with a reminder record tied to that row's id. Firing then comes through
 * different routes: the shadow alarm manager after AppHelper.scheduleNextAlarm, a direct
 * AlarmReceiver.onReceive call, a boot broadcast, or AlarmService starts. The checks read the
 * posted notification with id 1023, its content intent, the reminder time rewritten in the
 * database, and the next scheduled alarm.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.FunctionFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

import app.db.InfoDatabase;
import app.support.AppHelper;
import notification.Notifier;
import util.DateUtils;

/** Reminders fire a notification that opens the record, repeat, and survive a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	/**
	 * Minute precision: a time formatted with this pattern and parsed back loses its seconds, so
	 * expected trigger times are always taken from the parsed string, not from the raw millisecond
	 * value.
	 */
	private static final String PATTERN = "yyyy-MM-dd HH:mm";

	private Application app;
	private AppInfo table;

	@Before
	public void setUp() throws Exception {
		// A fresh device and unlocked app for every test; queryAppInfos must return at least one
		// table, the first of which is used throughout.
		AppTestSupport.firstRun();
		app = RuntimeEnvironment.getApplication();
		table = (AppInfo) InfoDatabase.getInstance().queryAppInfos().get(0);
	}

	/** A record of the first sample table with a reminder, saved as the record screen saves it. */
	private FunctionFile addRecord(String remindTime, String period, boolean lunar) {
		// The first two columns hold the row id and timestamp, so only the rest get cells; with 7
		// columns the cells are v0 to v4.
		String[] columns = InfoDatabase.getInstance().queryColumnNames(table.getAppName());
		String[] cells = new String[columns.length - 2];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = "v" + i;
		}
		AppHelper.encryptAll(cells);
		String[] values = AppHelper.createIdArray(columns.length);
		// The encrypted cells go after the two leading slots, and values[0] becomes the reminder's
		// infoUuid, linking the reminder to this row.
		System.arraycopy(cells, 0, values, 2, cells.length);
		InfoDatabase.getInstance().insertIntoTable(table.getAppName(), columns, values);
		FunctionFile reminder = new FunctionFile();
		reminder.setAppName(table.getAppName());
		reminder.setInfoUuid(values[0]);
		reminder.setRemindTime(remindTime);
		reminder.setRemindType(period);
		reminder.setLunar(lunar);
		InfoDatabase.getInstance().insertFunctionFile(reminder);
		return reminder;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	/**
	 * The notification's content intent must name the monitor action, the row id, the table's uuid
	 * and CHECK mode, and must resolve to InfoMonitorActivity. It is then replayed in a new
	 * process, where the screen has to go through the PIN before it shows the record read-only,
	 * with the save button gone.
	 */
	private void assertNotificationOpens(FunctionFile record) throws Exception {
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(1023);
		assertNotNull(posted);
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("START_INFO_MONITOR_ACTIVITY", open.getAction());
		assertEquals(record.getInfoUuid(), open.getStringExtra("KEY_ID"));
		assertEquals(table.getUuid(), open.getStringExtra("activity.record_table"));
		assertEquals(OperationMode.CHECK.name(), open.getStringExtra("AppInfoOperation"));
		assertEquals(InfoMonitorActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// tapped in a fresh process: the PIN comes first, then the record
		AppTestSupport.newProcess();
		InfoMonitorActivity screen = Robolectric.buildActivity(InfoMonitorActivity.class, open).setup().get();
		AppTestSupport.unlock(screen);
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.monitor_title_check, table.getAppName()), screen.getActionBar().getTitle());
		assertEquals(View.GONE, screen.findViewById(R.id.monitor_save).getVisibility());
	}

	@Test
	public void dailyReminderNotifiesOpensRecordAndMovesOneDay() throws Exception {
		// Two minutes ahead, so the time stays in the future after the seconds are cut by the
		// pattern.
		long due = System.currentTimeMillis() + 2 * 60 * 1000;
		String time = DateUtils.format(new Date(due), PATTERN);
		FunctionFile record = addRecord(time, "DAY_PERIOD", false);

		AppHelper.scheduleNextAlarm();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(DateUtils.parse(time, PATTERN).getTime(), alarm.triggerAtTime);

		alarms().fireAlarm(alarm);
		AppTestSupport.idle();

		assertNotificationOpens(record);
		// A daily reminder moves by 86,400,000 ms, one day, from its parsed due time, and the next
		// alarm is set to that new time.
		String next = DateUtils.format(new Date(DateUtils.parse(time, PATTERN).getTime() + 86400000L), PATTERN);
		assertEquals(next, InfoDatabase.getInstance().queryFunctionFile(table.getAppName(), record.getInfoUuid())
				.getRemindTime());
		assertEquals(DateUtils.parse(next, PATTERN).getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void lunarYearlyReminderMovesToTheSameLunarDateNextYear() throws Exception {
		// Mid-autumn (8th lunar month, 15th day): 2025-10-06, then 2026-09-25.
		FunctionFile record = addRecord("2025-10-06 20:00", "YEAR_PERIOD", true);
		// Builds the delivery intent by hand and calls onReceive synchronously, so the lunar
		// rollover is checked without scheduling an alarm.
		Intent delivered = new Intent(app, AlarmReceiver.class).setAction("receiver.START_ALARM_RECEIVER")
				.putExtra("KEY_ID", record.getInfoUuid()).putExtra("activity.record_table", table.getUuid())
				.putExtra("action2", "START_INFO_MONITOR_ACTIVITY");
		new AlarmReceiver().onReceive(app, delivered);

		assertEquals("2026-09-25 20:00", InfoDatabase.getInstance()
				.queryFunctionFile(table.getAppName(), record.getInfoUuid()).getRemindTime());
	}

	@Test
	public void bootSetsTheNextAlarmAgain() throws Exception {
		// A single-time reminder ten minutes ahead; adding it schedules nothing, which the null
		// check confirms, so any alarm afterwards comes from the boot broadcast.
		String time = DateUtils.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000), PATTERN);
		addRecord(time, "SINGLE_TIME", false);
		assertNull(alarms().peekNextScheduledAlarm());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppTestSupport.idle();

		assertEquals(DateUtils.parse(time, PATTERN).getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	/** The reminder sound that the notifier plays now. */
	private static MediaPlayer sound(Notifier notifier) throws Exception {
		// mediaPlayer is a private field of Notifier, read by reflection to see which player is
		// current.
		java.lang.reflect.Field player = Notifier.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(notifier);
	}

	@Test
	public void alarmServicePostsTheSameNotification() throws Exception {
		// Due now, so starting the service posts the notification at once.
		FunctionFile record = addRecord(DateUtils.format(new Date(), PATTERN), "SINGLE_TIME", false);
		Intent start = new Intent(app, AlarmService.class).putExtra("KEY_ID", record.getInfoUuid())
				.putExtra("activity.record_table", table.getUuid()).putExtra("action2", "START_INFO_MONITOR_ACTIVITY");
		Notifier notifier = Notifier.getInstance();
		// Two starts with ids 1 and 2 on the same Notifier singleton, captured before either
		// start.
		Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
		MediaPlayer first = sound(notifier);
		// a second reminder releases the first one's sound, and cancelling releases the second's
		Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 2);
		MediaPlayer second = sound(notifier);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		assertNotificationOpens(record);
		notifier.cancelNotify(1023);
		// Cancelling notification 1023 ends the second player, so no sound outlives the
		// notification.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
