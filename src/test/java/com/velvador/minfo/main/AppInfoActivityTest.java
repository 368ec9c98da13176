/*
 * Exercises one table's record list screen end to end under Robolectric. Fixtures build a home
 * screen with a table and write records and their function files straight into the database; then
 * the list is opened and its rows are read through the adapter. The helpers build rows off screen,
 * flatten a row's fields to "label|" text and simulate scrolling to the bottom, which loads the
 * next page. Each test compares the list with the database: after pause and resume, searching and
 * deleting, and when other screens are started through intents.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.PropertyDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

	/**
	 * Location JSON attached to records. Its address and sematicDescription come back as "Main St
	 * 1(near the park)", and its latitude and longitude become the "geo:48.1,11.5" map URI.
	 */
	private static final String LOCATION = "{\"address\":\"Main St 1\",\"latitude\":48.1,"
			+ "\"longitude\":11.5,\"sematicDescription\":\"near the park\"}";

	/**
	 * Asks the adapter for a new view with a null convertView, so any position can be checked even
	 * when it is not laid out on screen.
	 */
	private static View row(AppInfoActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		return listView.getAdapter().getView(position, null, listView);
	}

	/**
	 * Joins the text of every child of the detail layout, each followed by '|', e.g.
	 * "Name:\nitem12|Count:\n12|". Every child must be a TextView or the cast throws.
	 */
	private static String details(View row) {
		StringBuilder text = new StringBuilder();
		ViewGroup details = (ViewGroup) row.findViewById(R.id.detail_info_layout);
		for (int i = 0; i < details.getChildCount(); i++) {
			text.append(((TextView) details.getChildAt(i)).getText()).append('|');
		}
		return text.toString();
	}

	/** The person scrolls to the bottom of the list and lets go. */
	private static void scrollToEnd(AppInfoActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		// Selecting the last item and then measuring and laying out at a fixed 480 by 800 gives
		// the list laid-out children with that selection before the idle state is reported.
		listView.setSelection(listView.getCount() - 1);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		// The list keeps its scroll listener in a private field with no getter, so reflection
		// reads it and it is sent SCROLL_STATE_IDLE as when a fling ends. Idling afterwards lets
		// the page load that this triggers finish.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(listView, "mOnScrollListener");
		listener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTestSupport.idle();
	}

	private static String subtitle(AppInfoActivity list) {
		return list.getActionBar().getSubtitle().toString();
	}

	@Test
	public void listPagesNewestFirstWithValuesReminderLocationPicturesAndNewRecords() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		// Records are stored one minute apart from this base, so item12 is the newest and must
		// show first.
		long base = 1700000000000L;
		String newest = null;
		for (int i = 0; i < 13; i++) {
			// The day cycles through the first nine days of the month: for i = 12, 12 % 9 + 1 = 4
			// gives "2024-05-04 10:00", which row 0 shows.
			newest = RecordsFixture.addRecord(base + i * 60000L, "item" + i, "" + i, "2024-05-0" + (i % 9 + 1) + " 10:00",
					"red", "pw" + i);
		}
		String pics = "[{\"fileType\":\"image\",\"filePath\":\"" + RecordsFixture.picture("a.png", 0xFFFF0000)
				+ "\"},{\"fileType\":\"image\",\"filePath\":\"" + RecordsFixture.picture("b.png", 0xFF0000FF) + "\"}]";
		// Only the newest record gets two pictures, a reminder and the location, so row 0 shows
		// them and row 1 shows none.
		RecordsFixture.addFunctionFile(newest, pics, "2030-01-02 08:30", LOCATION);

		ActivityController<AppInfoActivity> controller = RecordsFixture.openTable(home.get());
		AppInfoActivity list = controller.get();
		assertEquals("Page 1 of 2 · 13 records", subtitle(list));
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		View first = row(list, 0);
		assertEquals("Name:\nitem12|Count:\n12|Day:\n2024-05-04 10:00|Color:\nred|Secret:\npw12|", details(first));
		assertEquals(util.DateUtils.format(new java.util.Date(base + 12 * 60000L), "yyyy-MM-dd HH:mm"),
				((TextView) first.findViewById(R.id.text_stanp)).getText().toString());
		assertEquals("Next reminder: 2030-01-02 08:30", ((TextView) first.findViewById(R.id.detail_txt_1)).getText().toString());
		assertEquals("Location: \nMain St 1(near the park)", ((TextView) first.findViewById(R.id.loc_txt)).getText().toString());
		// One child for each of the two entries in the pics JSON.
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.item_container)).getChildCount());
		// Row 1 (item11) has no function file, so its left image area is gone.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.layout_left_img).getVisibility());

		scrollToEnd(list);
		assertEquals("Page 2 of 2 · 13 records", subtitle(list));
		// The first 12 characters are "Name:\nitem0|" (5 + 1 + 5 + 1), so only the first field of
		// the last, oldest row is compared.
		assertEquals("Name:\nitem0|", details(row(list, 12)).substring(0, 12));

		// a record added meanwhile (as the record screen does) is counted and paged on return
		RecordsFixture.addRecord(base + 13 * 60000L, "item13", "13", "", "green", "");
		// This record is older than every other one, so after the reload it sorts to the very end,
		// at position 14.
		RecordsFixture.addRecord(base - 60000L, "oldest", "0", "", "green", "");
		// The two new records are picked up only through resume, which reloads the count and the
		// first page.
		controller.pause().resume();
		AppTestSupport.idle();
		assertEquals("Page 1 of 2 · 15 records", subtitle(list));
		assertTrue(details(row(list, 0)).startsWith("Name:\nitem13|"));
		scrollToEnd(list);
		// The adapter's count includes footer views, so they are subtracted to count just the 15
		// records.
		assertEquals(15, listView.getAdapter().getCount() - listView.getFooterViewsCount());
		assertTrue(details(row(list, 14)).startsWith("Name:\noldest|"));
	}

	@Test
	public void columnAddedLaterShowsEmptyAndKeepsTheRestOfTheRow() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		String uuid = RecordsFixture.addRecord(1700000000000L, "lamp", "2", "", "green", "");
		RecordsFixture.addFunctionFile(uuid, null, null, LOCATION);
		// the table editor adds a column: older records hold NULL there
		InfoDatabase.getInstance().addPropertyColumn(RecordsFixture.table(), new PropertyDomain("Note", DataTypeEnum.TEXT));

		// The row is built from the table's current columns, so the new Note column follows
		// Secret.
		View first = row(RecordsFixture.openTable(home.get()).get(), 0);
		// Both the empty Secret string and the NULL in Note show as "-", and the row's location
		// text and map button still render.
		assertTrue(details(first).endsWith("Secret:-|Note:-|"));
		assertEquals("Location: \nMain St 1(near the park)", ((TextView) first.findViewById(R.id.loc_txt)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.loc_address_btn).getVisibility());
	}

	@Test
	public void accessSwitchTurnsTheTableCheckOnAndOff() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		String uuid = RecordsFixture.table().getUuid();
		// Each click flips the table's stored access flag, so a second click brings it back to
		// false.
		list.findViewById(R.id.access_switch).performClick();
		assertTrue(InfoDatabase.getInstance().queryAppByUuid(uuid).isAccessChecked());
		list.findViewById(R.id.access_switch).performClick();
		assertFalse(InfoDatabase.getInstance().queryAppByUuid(uuid).isAccessChecked());
	}

	@Test
	public void recordIsSharedFoundDeletedAndHelpOpens() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		RecordsFixture.addRecord(1700000000000L, "apple", "1", "", "red", "");
		RecordsFixture.addRecord(1700000060000L, "pear", "2", "", "green", "");
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);

		// Row 0 is pear, the newer of the two records.
		row(list, 0).findViewById(R.id.detail_share_password_btn).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		// The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text puts label and value on one line as "Name:pear", unlike the row's
		// "Name:\n" layout.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Name:pear\n"));

		// The PopupMenu only supplies a real Menu for onCreateOptionsMenu to fill, so the search
		// view can be reached without an action bar.
		Menu menu = new PopupMenu(list, listView).getMenu();
		list.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.menu_query).getActionView();
		search.setQuery("apple", true);
		AppTestSupport.idle();
		assertEquals(1, listView.getAdapter().getCount());
		assertTrue(details(row(list, 0)).startsWith("Name:\napple|"));
		// Clearing the query, even without submitting, brings back both records.
		search.setQuery("", false);
		AppTestSupport.idle();
		assertEquals(2, listView.getAdapter().getCount());

		// With the filter cleared, row 0 is pear again, so pear is the record deleted once the
		// dialog is confirmed.
		row(list, 0).findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("Record deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, InfoDatabase.getInstance().countRows(RecordsFixture.TABLE));
		assertEquals("Page 1 of 1 · 1 records", subtitle(list));
		assertTrue(details(row(list, 0)).startsWith("Name:\napple|"));
		// The record is gone from the database too, so searching for it yields an empty list.
		search.setQuery("pear", true);
		AppTestSupport.idle();
		assertEquals(0, listView.getAdapter().getCount());

		list.onOptionsItemSelected(menu.findItem(R.id.item_help));
		Intent help = shadowOf(list).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The help intent carries activity_id 1002.
		assertEquals(1002, help.getIntExtra("activity_id", 0));
	}

	@Test
	public void locationOpensTheMapApp() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		RecordsFixture.addFunctionFile(RecordsFixture.addRecord(1700000000000L, "cafe", "1", "", "red", ""), null, null,
				LOCATION);
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		row(list, 0).findViewById(R.id.loc_address_btn).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo", map.getData().getScheme());
		// The URI starts with LOCATION's latitude and then its longitude.
		assertTrue(map.getData().toString().startsWith("geo:48.1,11.5"));
	}

	@Test
	public void recordAddedWhileSearchResultsShowIsFoundByTheNextSearch() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		RecordsFixture.addRecord(1700000000000L, "apple", "1", "", "red", "");
		ActivityController<AppInfoActivity> controller = RecordsFixture.openTable(home.get());
		ListView listView = (ListView) controller.get().findViewById(R.id.info_table_list);
		Menu menu = new PopupMenu(controller.get(), listView).getMenu();
		controller.get().onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.menu_query).getActionView();
		search.setQuery("apple", true);
		AppTestSupport.idle();
		assertEquals(1, listView.getAdapter().getCount());

		// the add button opens the record screen, which stores a record (as the fixture does)
		controller.get().findViewById(R.id.app_info_add).performClick();
		RecordsFixture.addRecord(1700000060000L, "apple pie", "2", "", "green", "");
		// Resuming reloads the data. The same query then finds both "apple" and "apple pie", so
		// the match is not limited to the whole name.
		controller.pause().resume();
		search.setQuery("apple", true);
		AppTestSupport.idle();
		assertEquals(2, listView.getAdapter().getCount());
	}
}
