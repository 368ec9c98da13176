/*
 * Settings screen: sets the preference layout and the action bar, then adds a MiSettingsFragment
 * into main_layout in one committed fragment transaction.
 */
package com.velvador.minfo.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.velvador.minfo.R;

public class MiSettingActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_preference);

		initActionBar(getString(R.string.action_settings), null);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.main_layout, new MiSettingsFragment());
		transaction.commit();
	}

}
