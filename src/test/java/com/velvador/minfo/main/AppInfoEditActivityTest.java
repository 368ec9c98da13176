/*
 * Drives the table schema editor. A table is opened from the home grid, the editor is started from
 * the record list's schema button, and its column rows are edited through their views before the
 * save menu item is selected. An invalid or duplicate table or column name is refused with a toast
 * and the editor stays open. Otherwise the save shows a toast and finishes with RESULT_OK once the
 * work completes. The assertions compare the stored columns, types, row counts, distinct values
 * and icon with the state before editing.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.PropertyDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.db.InfoDatabase;

/**
 * The tall screen keeps every column row laid out at once, which row() relies on because it only
 * reaches visible children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppInfoEditActivityTest {

	/**
	 * Position of the table with the given name in the home grid, or -1 when none matches.
	 */
	private static int gridPosition(ActivityController<AppsActivity> home, String table) {
		GridView grid = home.get().findViewById(R.id.gv_app_list);
		for (int i = 0; i < grid.getCount(); i++) {
			if (table.equals(((AppInfo) grid.getItemAtPosition(i)).getAppName())) {
				return i;
			}
		}
		return -1;
	}

	/** The row of the column at position in the editor's list. */
	private static View row(AppInfoEditActivity edit, int position) {
		// Idling first lets the list lay out rows that the last click added or removed.
		AppTestSupport.idle();
		ListView columns = edit.findViewById(R.id.info_edit_table_property_list);
		// Children are indexed from the first visible row, so the position is shifted by
		// getFirstVisiblePosition.
		return columns.getChildAt(position - columns.getFirstVisiblePosition());
	}

	private static void save(AppInfoEditActivity edit) {
		// The save action exists only as an options menu item, so the activity fills a RoboMenu
		// and the item is selected by id.
		RoboMenu menu = new RoboMenu(edit);
		edit.onCreateOptionsMenu(menu);
		edit.onOptionsItemSelected(menu.findItem(R.id.table_save_btn));
		AppTestSupport.idle();
	}

	@Test
	public void renameAddRenameRetypeDeleteColumnsKeepsRecords() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		// Distinct values are read before editing so they can be compared with the renamed and
		// retyped columns after the save.
		List<String> items = InfoDatabase.getInstance().queryDistinctColumn("T_Expenses", "Item");
		List<String> amounts = InfoDatabase.getInstance().queryDistinctColumn("T_Expenses", "Amount");
		AppInfoActivity records = openRecords(home, gridPosition(home, "T_Expenses"));
		AppInfoEditActivity edit = openEditor(records);

		edit.findViewById(R.id.info_edit_app_name_btn).performClick();
		((EditText) edit.findViewById(R.id.info_edit_app_name)).setText("Spending");
		((EditText) row(edit, 0).findViewById(R.id.info_edit_table_property_item_text_et)).setText("What");
		// Switches Amount (row 1) to a selection column.
		row(edit, 1).findViewById(R.id.info_edit_table_property_item_mold_selection).performClick();
		// Deletes the third column after the dialog is confirmed. The column added next then takes
		// row 2.
		row(edit, 2).findViewById(R.id.info_edit_table_property_item_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		edit.findViewById(R.id.info_edit_add_column_btn).performClick();
		((EditText) row(edit, 2).findViewById(R.id.info_edit_table_property_item_text_et)).setText("Shop");
		AppAddActivityTest.pickPicture(edit, R.id.app_update_icon_btn);
		save(edit);
		// Polls for up to 200 × 25 ms = 5 seconds, draining the main looper each time, until the
		// editor finishes after its save.
		for (int i = 0; i < 200 && !edit.isFinishing(); i++) {
			Thread.sleep(25);
			AppTestSupport.idle();
		}
		assertEquals("The table was saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// After the rename, no table remains under the old name.
		assertNull(InfoDatabase.getInstance().queryAppByName("T_Expenses"));
		AppInfo spending = InfoDatabase.getInstance().queryAppByName("Spending");
		spending.jsonString2List();
		assertEquals(Arrays.asList("_uuid", "timestanp", "What", "Amount", "Shop"),
				Arrays.asList(InfoDatabase.getInstance().queryColumnNames("Spending")));
		// Index 1 of the property list, which leaves out _uuid and timestanp, is Amount.
		PropertyDomain amount = (PropertyDomain) spending.getPropertyDomainList().get(1);
		assertEquals(DataTypeEnum.SELECTION, amount.getDataType());
		// The selection options are the column's former distinct values joined by commas.
		assertEquals(String.join(",", amounts), amount.getSelections());
		// All three records survive the renaming, retyping, deleting and adding of columns.
		assertEquals(3, InfoDatabase.getInstance().countRows("Spending"));
		assertNotNull(BitmapFactory.decodeFile(spending.getIconPath()));
		assertEquals(items, InfoDatabase.getInstance().queryDistinctColumn("Spending", "What"));
		// Delivering the editor's RESULT_OK to the record list makes the list finish.
		shadowOf(records).receiveResult(new Intent(records, AppInfoEditActivity.class), Activity.RESULT_OK, null);
		assertTrue(records.isFinishing());
	}

	@Test
	public void invalidTableAndColumnNamesAreRefused() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		AppInfoEditActivity edit = openEditor(openRecords(home, gridPosition(home, "T_Contacts")));

		edit.findViewById(R.id.info_edit_app_name_btn).performClick();
		((EditText) edit.findViewById(R.id.info_edit_app_name)).setText("2020list");
		// "2020list" starts with a digit, so the table name is refused.
		save(edit);
		assertEquals("A table name may hold only letters, digits and underscores, and may not start with a digit",
				ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.info_edit_app_name)).setText("Friends");
		((EditText) row(edit, 0).findViewById(R.id.info_edit_table_property_item_text_et)).setText("Full name");
		// The table name is valid now, but "Full name" contains a space, so the column name is
		// refused.
		save(edit);
		assertEquals("A column name may hold only letters, digits and underscores, and may not start with a digit",
				ShadowToast.getTextOfLatestToast());

		// Neither refusal saved anything: the editor stays open and the table keeps its name and
		// columns.
		assertFalse(edit.isFinishing());
		assertNull(InfoDatabase.getInstance().queryAppByName("Friends"));
		assertEquals(Arrays.asList("_uuid", "timestanp", "Name", "Phone", "Birthday"),
				Arrays.asList(InfoDatabase.getInstance().queryColumnNames("T_Contacts")));
	}

	@Test
	public void twoNewColumnsWithTheSameNameCanBeCorrectedAndSaved() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		AppInfoEditActivity edit = openEditor(openRecords(home, gridPosition(home, "T_Contacts")));
		// T_Contacts has three columns in rows 0 to 2, so the added columns take rows 3 and 4.
		edit.findViewById(R.id.info_edit_add_column_btn).performClick();
		((EditText) row(edit, 3).findViewById(R.id.info_edit_table_property_item_text_et)).setText("Note");
		edit.findViewById(R.id.info_edit_add_column_btn).performClick();
		((EditText) row(edit, 4).findViewById(R.id.info_edit_table_property_item_text_et)).setText("Note");
		// Two new columns both named Note are refused, and the editor stays open.
		save(edit);
		assertFalse(edit.isFinishing());

		((EditText) row(edit, 4).findViewById(R.id.info_edit_table_property_item_text_et)).setText("Memo");
		// After the second column is renamed to Memo, the save goes through and both columns are
		// appended in order.
		save(edit);
		for (int i = 0; i < 200 && !edit.isFinishing(); i++) {
			Thread.sleep(25);
			AppTestSupport.idle();
		}
		assertEquals("The table was saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("_uuid", "timestanp", "Name", "Phone", "Birthday", "Note", "Memo"),
				Arrays.asList(InfoDatabase.getInstance().queryColumnNames("T_Contacts")));
	}

	/** The record list of the grid's table at position, opened by tapping it. */
	static AppInfoActivity openRecords(ActivityController<AppsActivity> home, int position) {
		GridView grid = home.get().findViewById(R.id.gv_app_list);
		// The click must hit a laid-out child. The intent it starts carries the table's uuid under
		// "activity.record_management".
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(((AppInfo) grid.getItemAtPosition(position)).getUuid(), open.getStringExtra("activity.record_management"));
		return Robolectric.buildActivity(AppInfoActivity.class, open).setup().get();
	}

	/** The schema editor, opened from the record list's schema button. */
	static AppInfoEditActivity openEditor(AppInfoActivity records) {
		records.findViewById(R.id.modify_table_btn).performClick();
		// The editor is started for a result, which the rename test later sends back to the record
		// list.
		ShadowActivity.IntentForResult edit = shadowOf(records).getNextStartedActivityForResult();
		return Robolectric.buildActivity(AppInfoEditActivity.class, edit.intent).setup().get();
	}
}
