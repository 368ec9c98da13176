/*
 * Checks that each screen's help menu item opens the help page showing just that screen's section.
 * The shared helper fills the screen's options menu, selects the item and hands the started intent
 * to a fresh help activity. It then compares the help page's title, the visibility of the four
 * sections and whether the ad area is empty.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	/**
	 * The four sections a help page can show; in each check exactly one is visible and the other
	 * three are gone.
	 */
	private static final int[] SECTIONS = { R.id.ll_help_phone, R.id.ll_help_loc, R.id.ll_help_city, R.id.ll_help_corcus };

	/** Taps the screen's help menu item and checks the help page it opens. */
	private static void assertHelp(Activity screen, int menuId, int section, String title) {
		RoboMenu menu = new RoboMenu(screen);
		// The menu must be filled before an item can be looked up in it.
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(menuId));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(title, help.getActionBar().getTitle().toString());
		for (int id : SECTIONS) {
			assertEquals(id == section ? View.VISIBLE : View.GONE, help.findViewById(id).getVisibility());
		}
		assertEquals(0, ((ViewGroup) help.findViewById(R.id.ad_content)).getChildCount());
	}

	@Test
	public void eachScreenOpensItsHelpSection() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		// Three screens are checked in turn, each reached from the same home screen: the add-table
		// screen, the records of the first table and that table's editor.
		assertHelp(AppAddActivityTest.openAddScreen(home.get()), R.id.menu_help, R.id.ll_help_phone, "Help: Add a table");
		AppInfoActivity records = AppInfoEditActivityTest.openRecords(home, 0);
		assertHelp(records, R.id.item_help, R.id.ll_help_loc, "Help: " + records.getString(R.string.help_dialog_title));
		assertHelp(AppInfoEditActivityTest.openEditor(records), R.id.appitem_manager_help, R.id.ll_help_city,
				"Help: Edit table ");
	}
}
