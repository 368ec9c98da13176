/*
 * onCreate sets up each screen in a fixed order: first a one-time loadApp when storage is granted
 * but the default domains are still empty, then the theme before super.onCreate. After that come
 * the exit receiver, the action bar and the subclass's initContentView, and the lock check comes
 * last. The start lock is started for result, and unless it returns RESULT_OK the screen finishes.
 * onDestroy undoes onCreate by cancelling every task added through addTask and unregistering the
 * receiver.
 */
package com.velvador.minfo.main;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.velvador.minfo.InfoApplication;

import java.util.ArrayList;
import java.util.List;

import app.db.InfoDatabase;
import app.support.AppHelper;

/**
 * Base of the app's screens: theme, action bar, the content hook, the exit broadcast, background
 * tasks, storage permissions and the PIN lock (LoginActivity1) at start, while nobody has unlocked
 * in this process (the login screens aside), and after the home key.
 */
public class AbstractActivity extends Activity {

	private static final int REQ_4_LOCK_AT_START = 9001;

	private static final int REQ_4_LOCK = 9002;

	private static final int REQ_4_PERMISSIONS = 9003;

	/**
	 * All of these must be granted before onRequestPermissionsResult reloads the app.
	 */
	protected String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE};

	private final List<AsyncTask> tasks = new ArrayList<AsyncTask>();

	private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// storage allowed in the system's settings after a start without it: catch up once (initApp fills the default domains)
		if (hasPermissions(permissions) && InfoApplication.getDefaultDomains().isEmpty()) {
			loadApp();
		}
		// The theme is applied before super.onCreate so that the window is created with it.
		AppHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		AppHelper.applyStatusBarColor(this);
		// Not exported, so other apps cannot reach it; each open screen finishes when the
		// broadcast arrives.
		registerReceiver(exitReceiver, new IntentFilter("action.EXIT_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		initActionBar();
		initContentView();
		// Login screens are never locked. Any other screen is locked when it starts fresh from a
		// launcher intent, or when no login domain is held. For example, a rotated screen with
		// saved state and a login domain set is not locked.
		if (!(this instanceof LoginActivity1 || this instanceof LoginActivity) && (savedInstanceState == null
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) || InfoApplication.getLoginDomain() == null)) {
			startActivityForResult(new Intent(this, LoginActivity1.class), REQ_4_LOCK_AT_START);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!(this instanceof LoginActivity1) && InfoApplication.getInstance().isHomePressed()) {
			startActivityForResult(new Intent(this, LoginActivity1.class).putExtra("isFromBoot", false), REQ_4_LOCK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the start lock can close the screen; a result for REQ_4_LOCK is ignored here.
		if (requestCode == REQ_4_LOCK_AT_START && resultCode != RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		for (AsyncTask task : tasks) {
			// Passing true lets a running task be interrupted. The list is never cleared, so
			// finished tasks are cancelled too, which has no effect.
			task.cancel(true);
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void initContentView() {
	}

	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void initActionBar(String title, String subtitle) {
		initActionBar();
		// Unlike initActionBar(), this assumes that an action bar exists.
		getActionBar().setTitle(title);
		getActionBar().setSubtitle(subtitle);
	}

	protected void initActionBarWithoutArrow(String title, String subtitle) {
		initActionBar(title, subtitle);
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	protected void addTask(AsyncTask task) {
		tasks.add(task);
	}

	protected void dialogWithOutEvent(String title, String message) {
		AppHelper.showAlertDialog(this, title, message);
	}

	protected boolean hasPermissions(String[] perms) {
		// Returns true for an empty array.
		for (String perm : perms) {
			if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	protected void checkPermissions(String[] perms) {
		requestPermissions(perms, REQ_4_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, perms, grantResults);
		// Reloads only when every entry of permissions is granted, whatever perms was requested.
		if (requestCode == REQ_4_PERMISSIONS && hasPermissions(permissions)) {
			loadUiAfterPermission();
		}
	}

	/** Runs what InfoApplication.onCreate leaves out while storage is not granted. */
	protected void loadUiAfterPermission() {
		loadApp();
	}

	private static void loadApp() {
		InfoApplication.getInstance().initApp();
		InfoDatabase.getInstance().openDatabase();
		AppHelper.loadConfigs();
		InfoApplication.getInstance().registerScreenReceiver();
	}
}
