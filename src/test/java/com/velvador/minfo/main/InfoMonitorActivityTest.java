/*
 * Tests the record screen that adds, edits and views one row of a table. The helpers read the
 * screen's value views by column, turn the picker wheels of the latest date dialog and open the
 * options list of the choice column. The first test fills every column type, adds an option
 * through SelectionsActivity and sets a weekly reminder. It then checks the saved JSON, the raw
 * database, the stored reminder and the scheduled alarm. The second test edits a stored record and
 * then opens it read-only, as a reminder intent would.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.timeselector.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.db.InfoDatabase;
import com.velvador.minfo.domain.Domain;

@RunWith(RobolectricTestRunner.class)
public class InfoMonitorActivityTest {

	/** The value view of the n-th column (0 = Name) on the record screen. */
	static View field(Activity monitor, int column) {
		// The fields container alternates label and value views, so the value of column n is child
		// 2n+1; for example, column 2, Day, is child 5.
		return ((ViewGroup) monitor.findViewById(R.id.monitor_fields)).getChildAt(column * 2 + 1);
	}

	/** The person turns the picker's wheels and taps OK. */
	static AlertDialog pick(int year, int month, int day, int hour, int minute) {
		// Works on the latest dialog. The year wheel is indexed from 1915, so 2025 is item 110;
		// the month and day wheels start at 1, and the hour and minute wheels at 0.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) dialog.findViewById(R.id.year)).setCurrentItem(year - 1915);
		((WheelView) dialog.findViewById(R.id.month)).setCurrentItem(month - 1);
		((WheelView) dialog.findViewById(R.id.day)).setCurrentItem(day - 1);
		((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) dialog.findViewById(R.id.min)).setCurrentItem(minute);
		return dialog;
	}

	static ActivityController<InfoMonitorActivity> start(Intent intent) {
		ActivityController<InfoMonitorActivity> monitor = Robolectric.buildActivity(InfoMonitorActivity.class, intent).setup();
		// Idling after setup lets the screen finish loading before a test reads its fields.
		AppTestSupport.idle();
		return monitor;
	}

	/** The "Options…" button beside the option column's spinner opens SelectionsActivity. */
	static Intent openOptions(Activity monitor) {
		((ViewGroup) field(monitor, 3)).getChildAt(1).performClick();
		// The button is the second child of the option column's value view, and its result must be
		// passed back through receiveResult.
		return shadowOf(monitor).getNextStartedActivityForResult().intent;
	}

	@Test
	public void addRecordWithEveryColumnTypeAndReminder() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		ActivityController<AppInfoActivity> list = RecordsFixture.openTable(home.get());
		list.get().findViewById(R.id.app_info_add).performClick();
		InfoMonitorActivity monitor = start(shadowOf(list.get()).getNextStartedActivity()).get();
		assertEquals("Things: new record", monitor.getActionBar().getTitle().toString());

		((EditText) field(monitor, 0)).setText("bike");
		((EditText) field(monitor, 1)).setText("3.5");
		field(monitor, 2).performClick();
		// Day 31 is picked in January, then the month wheel is turned to February, and the saved
		// text is 2025-02-28: the day is clamped to the last day of the month.
		AlertDialog date = pick(2025, 1, 31, 7, 5);
		((WheelView) date.findViewById(R.id.month)).setCurrentItem(1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("2025-02-28 07:05", ((EditText) field(monitor, 2)).getText().toString());

		Intent optionsIntent = openOptions(monitor);
		ActivityController<SelectionsActivity> options = Robolectric.buildActivity(SelectionsActivity.class, optionsIntent).setup();
		((EditText) options.get().findViewById(R.id.appendName)).setText("blue");
		options.get().findViewById(R.string.ib_appendSelect).performClick();
		options.get().onBackPressed();
		// The options screen's result code and intent are passed back to the record screen; blue
		// must then be spinner item 3, and the table's stored choices become red,green,blue.
		shadowOf(monitor).receiveResult(optionsIntent, shadowOf(options.get()).getResultCode(),
				shadowOf(options.get()).getResultIntent());
		Spinner color = (Spinner) ((ViewGroup) field(monitor, 3)).getChildAt(0);
		assertEquals("blue", color.getAdapter().getItem(3));
		color.setSelection(3);
		assertEquals("red,green,blue", InfoDatabase.getInstance().queryAppByUuid(RecordsFixture.table().getUuid())
				.getPropertyDomain8Name("Color").getSelections());

		EditText secret = (EditText) field(monitor, 4);
		// The Secret column's editor must be a password text field, made of the text class plus
		// the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, secret.getInputType());
		secret.setText("s3cret");

		monitor.findViewById(R.id.monitor_remind_btn).performClick();
		AlertDialog remind = pick(2031, 6, 1, 9, 0);
		((Spinner) remind.findViewById(R.id.remind_period)).setSelection(2);
		// With period item 2 chosen, the button shows Every week and the stored reminder type is
		// WEEK_PERIOD.
		remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("2031-06-01 09:00 · Every week",
				((TextView) monitor.findViewById(R.id.monitor_remind_btn)).getText().toString());

		monitor.findViewById(R.id.monitor_save).performClick();
		assertEquals("Record saved", ShadowToast.getTextOfLatestToast());
		// A successful save shows a toast and closes the screen.
		assertTrue(monitor.isFinishing());

		List<Domain> records = InfoDatabase.getInstance().queryAllInfos(RecordsFixture.TABLE);
		assertEquals(1, records.size());
		InfoDTO record = (InfoDTO) records.get(0);
		assertEquals("{\"Name\":\"bike\",\"Count\":\"3.5\",\"Day\":\"2025-02-28 07:05\",\"Color\":\"blue\",\"Secret\":\"s3cret\"}",
				record.getJsonInfo().toString());
		// The database file is opened read-only, apart from the app's own handle, to read the
		// Secret column as stored; the stored value must differ from the typed s3cret.
		try (SQLiteDatabase raw = SQLiteDatabase.openDatabase(new File(AppTestSupport.STORAGE,
				".mInfos/.db/infos_database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = raw.rawQuery("select Secret from Things", null)) {
			cursor.moveToFirst();
			assertNotEquals("s3cret", cursor.getString(0));
		}
		FunctionFile reminder = InfoDatabase.getInstance().queryFunctionFile(RecordsFixture.TABLE, record.getUuid());
		assertEquals("2031-06-01 09:00", reminder.getRemindTime());
		assertEquals("WEEK_PERIOD", reminder.getRemindType());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The next alarm must fire at the reminder time, parsed with the same pattern the button
		// shows.
		assertEquals(util.DateUtils.parse("2031-06-01 09:00", "yyyy-MM-dd HH:mm").getTime(),
				shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

		// Pausing and resuming the list reloads it, and its first row shows the Name column as
		// label, newline, value.
		list.pause().resume();
		AppTestSupport.idle();
		ListView listView = (ListView) list.get().findViewById(R.id.info_table_list);
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Name:\nbike", ((TextView) ((ViewGroup) row.findViewById(R.id.detail_info_layout)).getChildAt(0))
				.getText().toString());
	}

	@Test
	public void editRecordThenViewItAsTheReminderOpensIt() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		// The record gets time stamp 1700000000000 and a one-off reminder; the edit must keep that
		// stamp, the untouched Secret and the single row.
		String uuid = RecordsFixture.addRecord(1700000000000L, "lamp", "2", "2024-01-01 10:00", "red", "pw");
		RecordsFixture.addFunctionFile(uuid, null, "2030-01-02 08:30", null);
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_modify).performClick();
		InfoMonitorActivity monitor = start(shadowOf(list).getNextStartedActivity()).get();

		assertEquals("lamp", ((EditText) field(monitor, 0)).getText().toString());
		Spinner color = (Spinner) ((ViewGroup) field(monitor, 3)).getChildAt(0);
		assertEquals("red", color.getSelectedItem());
		((EditText) field(monitor, 0)).setText("desk lamp");
		// Spinner item 2 is green, which replaces the stored red.
		color.setSelection(2);
		monitor.findViewById(R.id.monitor_save).performClick();

		InfoDTO record = (InfoDTO) InfoDatabase.getInstance().queryInfoByUuid(RecordsFixture.TABLE, uuid);
		assertEquals("desk lamp", record.getJsonInfo().getString("Name"));
		assertEquals("green", record.getJsonInfo().getString("Color"));
		assertEquals("pw", record.getJsonInfo().getString("Secret"));
		assertEquals(1700000000000L, record.getTimeStanp());
		// Saving an edit updates the record in place, so the table still has one row.
		assertEquals(1, InfoDatabase.getInstance().countRows(RecordsFixture.TABLE));

		// the reminder notification opens the record read-only
		Intent check = new Intent("START_INFO_MONITOR_ACTIVITY").putExtra("KEY_ID", uuid)
				.putExtra("activity.record_table", RecordsFixture.table().getUuid())
				.putExtra("AppInfoOperation", OperationMode.CHECK.name());
		// A CHECK mode intent shows the record with its fields disabled and no save button; a
		// reminder without a period reads Once.
		InfoMonitorActivity view = start(check).get();
		assertEquals("Things: record", view.getActionBar().getTitle().toString());
		assertEquals("desk lamp", ((EditText) field(view, 0)).getText().toString());
		assertFalse(field(view, 0).isEnabled());
		assertEquals(View.GONE, view.findViewById(R.id.monitor_save).getVisibility());
		assertEquals("2030-01-02 08:30 · Once", ((TextView) view.findViewById(R.id.monitor_remind_btn)).getText().toString());
	}
}
