/*
 * Settings preferences. onResume rebuilds the entries from the setting_preferences XML, wires
 * click listeners, and drops app_wall when StartupHelper reports it disabled. onPreferenceClick
 * handles the backup, restore, share and exit keys. onActivityResult opens BackupActivity with
 * startType 0 or 1 for request codes 1 and 2 when the result is OK.
 */
package com.velvador.minfo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.view.CustomPreferenceFragment;

import utils.StartupHelper;

public class MiSettingsFragment extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	public void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_content_short));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Same plain-text share as the home screen, but the chooser is titled with the app name.
		startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(getActivity(), BackupActivity.class);
				intent.putExtra("startType", 0);
				startActivity(intent);
			}
			break;
		case 2:
			if(resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(getActivity(), BackupActivity.class);
				intent.putExtra("startType", 1);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values are stored in the setting_preferences file instead of the default one. This must
		// run before onResume adds preferences from XML, because they bind to this name.
		getPreferenceManager().setSharedPreferencesName("setting_preferences");
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets every new value be saved unchanged.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the restore branch returns true; every other key, handled or not, returns false.
		String key = preference.getKey();
		
		if ("privacy_backup".equals(key)) {
			startActivity(new Intent(getActivity(), BackupActivity.class));
		} else if ("privacy_restore".equals(key)) {
			startActivity(new Intent(getActivity(), RecoveryActivity.class));
			return true;
		} else if ("share_app".equals(key)) {
			shareApp();
		} else if ("exit_app".equals(key)) {
			final Activity activity = getActivity();
			// Finishes the host activity, broadcasts action.EXIT_BROADCAST to any receiver
			// registered for it, and clears the login domain.
			activity.finish();
			/**
			 * 完全退出应用
			 */
			Intent intent = new Intent("action.EXIT_BROADCAST");
			activity.sendBroadcast(intent);
			InfoApplication.setLoginDomain(null);
		}
		
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		PreferenceScreen preferenceScreen = getPreferenceScreen(); 
		if (null != preferenceScreen) {
			// Clearing before re-adding stops repeated resumes from stacking duplicate entries.
			preferenceScreen.removeAll();
		}

		addPreferencesFromResource(R.xml.setting_preferences);

		preferenceScreen = getPreferenceScreen();

		Preference syncData = findPreference("privacy_backup");
		Preference restoreData = findPreference("privacy_restore");
		syncData.setOnPreferenceClickListener(this);
		restoreData.setOnPreferenceClickListener(this);
		Preference shareApp = findPreference("share_app");
		shareApp.setOnPreferenceClickListener(this);
		Preference exitApp = findPreference("exit_app");
		exitApp.setOnPreferenceClickListener(this);
		
		// When the wall is disabled, app_wall is removed from system_category, so the XML must
		// place that key inside that category.
		if (StartupHelper.isAppWallEnabled()) {
			Preference appWall = findPreference("app_wall");
			appWall.setOnPreferenceClickListener(this);
		} else {
			((PreferenceCategory) findPreference("system_category"))
					.removePreference(findPreference("app_wall"));
		}
	}

}
