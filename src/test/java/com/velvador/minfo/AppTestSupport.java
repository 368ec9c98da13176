package com.velvador.minfo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.UserHandle;
import android.widget.EditText;

import com.velvador.android.utils.HttpUtils;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.main.AppsActivity;
import com.velvador.minfo.main.LoginActivity1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import app.db.InfoDatabase;
import notification.Notifier;
import server.MinfoServer;
import util.FileCopier;

/**
 * What the host and the person do around the app in tests: the device's storage, the permission
 * prompt, the first run on the lock screen, and the stand-in server.
 */
public final class AppTestSupport {

	public static final String PIN = "1234";

	/** The device's internal storage; the app scans volumes once per JVM, so it is one folder. */
	public static final File STORAGE = new File(System.getProperty("minfo.storage", "target/sdcard")).getAbsoluteFile();

	private static MinfoServer server;

	private AppTestSupport() {
	}

	/** A fresh device: empty storage and app state, the storage volume and the reminder sound in place. */
	public static File prepareDevice() throws Exception {
		newProcess();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.remind), new ShadowMediaPlayer.MediaInfo());
		FileCopier.deleteFile(STORAGE);
		STORAGE.mkdirs();
		ShadowStorageManager.reset();
		ShadowStorageManager storage = shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(android.os.storage.StorageManager.class));
		storage.addStorageVolume(new StorageVolumeBuilder("internal", STORAGE, "internal",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(false)
				.setIsPrimary(true).build());
		return STORAGE;
	}

	/**
	 * A new process of the app, as after a kill: no open database, nobody unlocked, the storage
	 * path out of reach until the application finds it granted.
	 */
	public static void newProcess() throws Exception {
		Field instance = InfoDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		InfoDatabase db = (InfoDatabase) instance.get(null);
		if (db != null) {
			db.closeDatabase();
			instance.set(null, null);
		}
		Field notifier = Notifier.class.getDeclaredField("instance");
		notifier.setAccessible(true);
		notifier.set(null, null);
		InfoApplication.setLoginDomain(null);
		InfoApplication.setDomains(null);
		InfoApplication.getDefaultDomains().clear();
		InfoConstants.SD_ROOT_PATH = "/proc/sdcard0";
		InfoApplication.getInstance().onCreate();
	}

	/** The person taps "Allow" on the permission prompt that the activity raised. */
	public static void allowPermissions(Activity activity) {
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE};
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		int[] results = new int[permissions.length];
		java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(requestCode, permissions, results);
		idle();
	}

	/** The launcher's intent for this app, as a person taps the app's icon. */
	public static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * First run on a fresh device: the app starts from its launcher, the lock screen comes up and
	 * asks for storage, the person allows it, enters the new PIN twice, answers the first
	 * security question, and is back on the home grid, which is returned resumed.
	 */
	public static ActivityController<AppsActivity> firstRun() throws Exception {
		prepareDevice();
		ActivityController<AppsActivity> home = Robolectric.buildActivity(AppsActivity.class, launcherIntent()).create();
		Intent lockIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity1> lock = Robolectric.buildActivity(LoginActivity1.class, lockIntent).setup();
		allowPermissions(lock.get());
		enterPin(lock.get(), PIN);
		enterPin(lock.get(), PIN);
		((EditText) lock.get().findViewById(R.id.et_answer)).setText("blue");
		idle();
		lock.get().findViewById(R.string.text_ok).performClick();
		idle();
		shadowOf(home.get()).receiveResult(lockIntent, shadowOf(lock.get()).getResultCode(),
				shadowOf(lock.get()).getResultIntent());
		lock.pause().stop().destroy();
		home.start().resume().visible();
		idle();
		return home;
	}

	/** The person types the PIN on the lock that the screen raised; the lock's result goes back to the screen. */
	public static void unlock(Activity screen) {
		Intent lockIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		LoginActivity1 lock = Robolectric.buildActivity(LoginActivity1.class, lockIntent).setup().get();
		if (shadowOf(lock).getLastRequestedPermission() != null) {
			allowPermissions(lock);
		}
		enterPin(lock, PIN);
		shadowOf(screen).receiveResult(lockIntent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
	}

	/** Taps a PIN on the lock screen's keypad. */
	public static void enterPin(Activity lock, String pin) {
		KeyboardView keypad = (KeyboardView) lock.findViewById(R.id.board_key_view);
		for (char c : pin.toCharArray()) {
			for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
				if (key.codes[0] == c) {
					float x = keypad.getPaddingLeft() + key.x + key.width / 2f;
					float y = keypad.getPaddingTop() + key.y + key.height / 2f;
					long t = SystemClock.uptimeMillis();
					keypad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					keypad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The stand-in server on the address the app is set to (minfo.server), started once per JVM. */
	public static synchronized MinfoServer server() throws Exception {
		if (server == null) {
			server = new MinfoServer();
			server.start(new URL(HttpUtils.HOST).getPort());
		}
		return server;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
