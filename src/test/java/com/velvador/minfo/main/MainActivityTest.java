/*
 * Robolectric test that the home screen on a fresh device shows the update offered by the test
 * server, lists one model in its grid, and that its grid item, two buttons and settings menu each
 * start the expected screen or intent.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.velvador.minfo.R;
import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.dto.ClientUpdateDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.MinfoServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithItsGridButtonsSettingsAndUpdateCheck() throws Exception {
		LoginActivityTest.freshDevice();
		MinfoServer server = AppTestSupport.server();
		ClientUpdateDTO version = new ClientUpdateDTO();
		// A version code of Integer.MAX_VALUE is above any installed version, so the update check
		// must offer it.
		version.setVersionCode(Integer.MAX_VALUE);
		version.setRemark("Faster tables");
		server.setLatestVersion(version);
		MainActivity main;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			com.velvador.minfo.AppTestSupport.idle();
		} finally {
			// The offered version is cleared in finally so it does not outlast this setup even
			// when building the activity throws.
			server.setLatestVersion(null);
		}
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Faster tables", ((TextView) update.findViewById(android.R.id.message)).getText().toString());

		GridView grid = (GridView) main.findViewById(R.id.model_grid_view);
		assertEquals(1, grid.getAdapter().getCount());
		// getView with a null convertView builds a fresh item view from the adapter.
		assertEquals(main.getString(R.string.model_info_name), ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.model_name_view)).getText().toString());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals(AppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		LoginActivityTest.click(main, R.id.add_app_button);
		// The add button starts an implicit intent identified only by its action.
		assertEquals("START_APP_ADD_ACTIVITY", shadowOf(main).getNextStartedActivity().getAction());
		LoginActivityTest.click(main, R.id.open_app_button);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The open button starts a chooser whose EXTRA_INTENT is a GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(MiSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
