/*
 * Robolectric tests that each entry of the settings list starts its screen and that the exit entry
 * closes screens and logs out. openSettings must run first: it sets both fields from a first run's
 * home screen, and tap then clicks a row by preference key and returns what settings started.
 * Intents are resolved through the package manager, since some entries start an implicit intent.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MiSettingActivityTest {

	/**
	 * Kept so the exit test can check that the home screen finishes too.
	 */
	private ActivityController<AppsActivity> home;

	private MiSettingActivity settings;

	/** First run, then the home grid's menu entry "Settings". */
	private void openSettings() throws Exception {
		home = AppTestSupport.firstRun();
		shadowOf(home.get()).clickMenuItem(R.id.action_settings);
		settings = Robolectric.buildActivity(MiSettingActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		AppTestSupport.idle();
		// Anything settings started while being created is cleared, so tap reads only what its own
		// click started.
		shadowOf(settings).clearNextStartedActivities();
	}

	/** Taps the row of a settings entry; returns the screen it started. */
	private Intent tap(String key) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows that are not Preferences are skipped; the row is matched by its preference key.
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				AppTestSupport.idle();
				// Returns null when the tap started nothing.
				return shadowOf(settings).getNextStartedActivity();
			}
		}
		throw new AssertionError("no settings entry " + key);
	}

	private String screenOf(Intent intent) {
		// Resolving through the package manager also handles action-only intents, mapping them to
		// the activity the manifest declares for them.
		return settings.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		openSettings();

		assertEquals(BackupActivity.class.getName(), screenOf(tap("privacy_backup")));
		assertEquals(RecoveryActivity.class.getName(), screenOf(tap("privacy_restore")));
		// change_pin and security_question both open LoginActivity1 and differ only in action.
		Intent changePin = tap("change_pin");
		assertEquals("com.velvador.minfo.ACTION_RESET_PASSWORD", changePin.getAction());
		assertEquals(LoginActivity1.class.getName(), screenOf(changePin));
		Intent question = tap("security_question");
		assertEquals("com.velvador.minfo.ACTION_SET_QUESTION", question.getAction());
		assertEquals(LoginActivity1.class.getName(), screenOf(question));
		assertEquals(SkinManagerActivity.class.getName(), screenOf(tap("theme")));
		assertEquals(FeedbackActivity.class.getName(), screenOf(tap("feedback")));

		// share_app starts a chooser wrapping a plain-text SEND intent.
		Intent chooser = tap("share_app");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(settings.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void exitClosesTheOpenScreensAndLogsOut() throws Exception {
		openSettings();
		assertNotNull(InfoApplication.getLoginDomain());

		// exit_app starts no screen, so tap returns null.
		assertNull(tap("exit_app"));

		assertTrue(settings.isFinishing());
		assertTrue(home.get().isFinishing());
		// Exiting clears the logged-in user held by the application.
		assertNull(InfoApplication.getLoginDomain());
	}
}
