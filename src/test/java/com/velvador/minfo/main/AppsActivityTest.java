/*
 * Tests the home grid of tables. The first test checks that each table gets a cell with its name
 * and the cached bitmap of its icon. A long press then leads through an info dialog and a
 * confirmation to dropping the table, its app entry and its grid cell. The second test checks that
 * a table with an access check still opens when the home activity is recreated while the PIN check
 * is open, with the result delivered to the new instance.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

	@Test
	public void gridShowsTablesWithIconsAndCountAndLongPressDeletesOne() throws Exception {
		AppsActivity home = AppTestSupport.firstRun().get();
		GridView grid = home.findViewById(R.id.gv_app_list);
		int tables = InfoDatabase.getInstance().queryAppInfos().size();
		assertEquals(tables, grid.getCount());
		assertEquals("You have " + tables + " tables", ((TextView) home.findViewById(R.id.app_comment)).getText().toString());
		AppInfo first = (AppInfo) grid.getItemAtPosition(0);
		View cell = grid.getChildAt(0);
		assertEquals(first.getAppName(), ((TextView) cell.findViewById(R.id.tv_app_name)).getText().toString());
		// the table's own icon (a drawable name), not the launcher fallback
		assertSame(BitmapCache.getBitmap(first.getIconPath()),
				((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_app_ico)).getDrawable()).getBitmap());

		// A long press on the first cell opens an info dialog naming the table, and its negative
		// button leads to the delete confirmation.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(info).getMessage().toString().contains(first.getAppName()));
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the table " + first.getAppName() + " and all its records?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		assertNull(InfoDatabase.getInstance().queryAppByName(first.getAppName()));
		// The table itself is dropped, so counting its rows fails with SQLiteException.
		assertThrows(SQLiteException.class, () -> InfoDatabase.getInstance().countRows(first.getAppName()));
		assertEquals(tables - 1, grid.getCount());
		assertEquals("You have " + (tables - 1) + " tables", ((TextView) home.findViewById(R.id.app_comment)).getText().toString());
	}

	@Test
	public void accessCheckedTableOpensWhenTheHomeWasRecreatedDuringTheCheck() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		GridView grid = home.get().findViewById(R.id.gv_app_list);
		AppInfo table = (AppInfo) grid.getItemAtPosition(0);
		table.setAccessChecked(true);
		InfoDatabase.getInstance().updateAppAccessChecked(table);
		// Resuming reloads the tables, so the click sees the stored access flag.
		home.pause().resume();
		AppTestSupport.idle();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult check = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals("com.velvador.minfo.TABLE_CHECK", check.intent.getAction());

		// the screen turns while the check is open, then the person types the PIN
		home.recreate();
		LoginActivity1 lock = Robolectric.buildActivity(LoginActivity1.class, check.intent).setup().get();
		AppTestSupport.enterPin(lock, AppTestSupport.PIN);
		// The result is handed to the recreated instance with the original request code. That
		// instance must still open the record list for the table's uuid.
		home.get().onActivityResult(check.requestCode, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
		assertEquals(table.getUuid(), shadowOf(home.get()).getNextStartedActivity().getStringExtra("activity.record_management"));
	}
}
