/*
 * Tests the options editor of a selection column. It is reached from a new record in the fixture's
 * Things table, whose Color column has the options "red,green". The editor refuses an empty entry,
 * adds and deletes options, and returns the edited list when Back is pressed.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.velvador.minfo.R;
import com.velvador.minfo.domain.PropertyDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectionsActivityTest {

	@Test
	public void emptyOptionIsRefusedAndOptionsAreAddedDeletedAndReturned() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		list.findViewById(R.id.app_info_add).performClick();
		Activity monitor = InfoMonitorActivityTest.start(shadowOf(list).getNextStartedActivity()).get();
		SelectionsActivity options = Robolectric.buildActivity(SelectionsActivity.class,
				InfoMonitorActivityTest.openOptions(monitor)).setup().get();
		assertEquals("Options of Color", options.getActionBar().getTitle().toString());
		ListView view = (ListView) options.findViewById(R.id.selectsView);
		assertEquals(2, view.getAdapter().getCount());

		EditText input = (EditText) options.findViewById(R.id.appendName);
		input.setText("");
		options.findViewById(R.string.ib_appendSelect).performClick();
		assertEquals("Enter an option first", ShadowToast.getTextOfLatestToast());
		assertEquals(2, view.getAdapter().getCount());

		// The two options are separated by a full-width comma, and both are added, taking the
		// count from 2 to 4.
		input.setText("blue，black");
		options.findViewById(R.string.ib_appendSelect).performClick();
		assertEquals(4, view.getAdapter().getCount());
		// Deleting row 0 removes "red", leaving green followed by the two options just added.
		view.getAdapter().getView(0, null, view).findViewById(R.id.s_item_del).performClick();

		// Back sets RESULT_OK and puts the PropertyDomain in the "propertyDomain" extra; its
		// selections are joined with a plain comma even though they were entered with a full-width
		// one.
		options.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		PropertyDomain result = shadowOf(options).getResultIntent().getParcelableExtra("propertyDomain");
		assertEquals("green,blue,black", result.getSelections());
	}
}
