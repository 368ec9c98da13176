/*
 * Covers the PIN lock screen in each of its modes: first registration, unlock, lockout after wrong
 * tries, recovery through the security question, PIN change, question setup and the check before a
 * protected table opens. Every test starts on a prepared device, and most then register a PIN and
 * question with the register helper. Each test opens the screen with start, which forces the
 * LoginActivity1 component onto the given intent and allows the permission prompt if one was
 * raised. Results are read from the message text, toasts, view visibility, the result code and the
 * lock date kept in InfoApplication.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;


import android.os.Looper;


import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class LoginActivity1Test {

	private static final String PIN = AppTestSupport.PIN;

	@Before
	public void setUp() throws Exception {
		// Runs before each test so that every test starts from the same device state.
		AppTestSupport.prepareDevice();
	}

	@Test
	public void firstRunRefusesMismatchThenRegistersPinQuestionAndSampleTables() throws Exception {
		ActivityController<AppsActivity> home = Robolectric.buildActivity(AppsActivity.class,
				AppTestSupport.launcherIntent()).setup();
		// The first launch must open the lock screen for a result without showing any toast.
		assertEquals(0, ShadowToast.shownToastCount());
		Intent lockIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		LoginActivity1 lock = start(lockIntent);
		assertEquals(lock.getString(R.string.input_new_password), message(lock));

		AppTestSupport.enterPin(lock, PIN);
		assertEquals(lock.getString(R.string.input_confirm_password), message(lock));
		// A confirmation that differs from the first PIN shows the mismatch toast and restarts at
		// the new-PIN prompt.
		AppTestSupport.enterPin(lock, "9999");
		assertEquals(lock.getString(R.string.failed_password_mismatch), ShadowToast.getTextOfLatestToast());
		assertEquals(lock.getString(R.string.input_new_password), message(lock));

		AppTestSupport.enterPin(lock, PIN);
		AppTestSupport.enterPin(lock, PIN);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_set_question).getVisibility());
		answer(lock, "blue");

		// Answering the question ends registration: the lock returns RESULT_OK, finishes and marks
		// the data ready.
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
		assertTrue(InfoApplication.getInstance().isDataReady());
		// The lock's result is passed back to home by hand, and then a resume lets home reload its
		// grid, which must list three tables.
		shadowOf(home.get()).receiveResult(lockIntent, Activity.RESULT_OK, null);
		home.pause().resume();
		AppTestSupport.idle();
		assertEquals(3, ((GridView) home.get().findViewById(R.id.gv_app_list)).getAdapter().getCount());
		List<Domain> rows = InfoDatabase.getInstance().queryAllInfos("T_Expenses");
		assertEquals(3, rows.size());
		// The first Expenses row must be Rent with amount 750, so this check depends on the order
		// in which queryAllInfos returns rows.
		assertEquals("Rent", ((InfoDTO) rows.get(0)).getJsonInfo().optString("Item"));
		assertEquals("750", ((InfoDTO) rows.get(0)).getJsonInfo().optString("Amount"));
	}

	@Test
	public void wrongPinShowsAttemptsLeftAndFifthLocksForSixtySeconds() {
		register();
		LoginActivity1 lock = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		assertEquals(lock.getString(R.string.please_input_password), message(lock));

		AppTestSupport.enterPin(lock, "0000");
		// The first wrong PIN reports 4 tries left and starts an animation on the input view.
		assertEquals(lock.getString(R.string.security_answer_error, 4), message(lock));
		assertFalse(shadowOf((View) lock.findViewById(R.id.privacy_input_view)).getAnimations().isEmpty());
		// Four more wrong PINs make five, which hides the keypad layout and shows the lock layout
		// with a timer counting in seconds.
		for (int i = 0; i < 4; i++) {
			AppTestSupport.enterPin(lock, "0000");
		}
		assertEquals(View.GONE, lock.findViewById(R.id.simNumPwdLayout).getVisibility());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_root).getVisibility());
		assertTrue(((TextView) lock.findViewById(R.id.tv_timer)).getText().toString().contains("s"));

		// still locked when the screen is opened again
		LoginActivity1 again = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		// The lockout also holds for a newly opened screen, since it is kept as the application's
		// date rather than in the activity.
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_root).getVisibility());

		// sixty seconds later (the lock compares wall-clock dates): the next tick lifts it
		InfoApplication.getInstance().setDate(new java.util.Date(System.currentTimeMillis() - 61000));
		// With the lock date moved back 61 seconds, running 2 s of main-looper time lets the timer
		// tick see that sixty seconds have passed. The tick then clears the date and resets the
		// count, so the next wrong PIN again reports 4 tries left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.simNumPwdLayout).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.ll_root).getVisibility());
		assertNull(InfoApplication.getInstance().getDate());
		assertEquals(lock.getString(R.string.please_input_password), message(lock));
		AppTestSupport.enterPin(lock, "0000");
		assertEquals(lock.getString(R.string.security_answer_error, 4), message(lock));
	}

	@Test
	public void lockComesBackAfterScreenOffAndPinUnlocks() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		// A screen-off broadcast followed by a full stop and restart of home must start the lock
		// again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppTestSupport.idle();
		home.pause().stop().restart().start().resume();
		AppTestSupport.idle();

		Intent lockIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity1.class.getName(), lockIntent.getComponent().getClassName());
		// getBooleanExtra defaults to true here, so the check passes only when isFromBoot is
		// present and false.
		assertFalse(lockIntent.getBooleanExtra("isFromBoot", true));
		LoginActivity1 lock = start(lockIntent);
		AppTestSupport.enterPin(lock, PIN);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
		// Unlocking must leave the home-pressed flag cleared.
		assertFalse(InfoApplication.getInstance().isHomePressed());

		// storage revoked in the system settings, the app opened again and "Allow" tapped late
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage denied, a new process and a launcher start followed by unlocking must still
		// leave home open with its three tables listed.
		AppTestSupport.newProcess();
		home = Robolectric.buildActivity(AppsActivity.class, AppTestSupport.launcherIntent()).setup();
		AppTestSupport.unlock(home.get());
		assertFalse(home.get().isFinishing());
		home.pause().resume();
		assertEquals(3, ((GridView) home.get().findViewById(R.id.gv_app_list)).getAdapter().getCount());

		// "Deny" tapped, storage allowed in the system settings while the process lives, Back, the launcher again
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppTestSupport.newProcess();
		home = Robolectric.buildActivity(AppsActivity.class, AppTestSupport.launcherIntent()).setup();
		lockIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		lock = Robolectric.buildActivity(LoginActivity1.class, lockIntent).setup().get();
		// The permission prompt is answered with a denial, and then storage is granted in settings
		// before Back is pressed on the lock.
		lock.onRequestPermissionsResult(shadowOf(lock).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		lock.onBackPressed();
		shadowOf(home.get()).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);
		// Backing out of the lock must finish home.
		assertTrue(home.get().isFinishing());
		// Toasts are cleared so the next launch can be checked for showing none.
		ShadowToast.reset();
		home = Robolectric.buildActivity(AppsActivity.class, AppTestSupport.launcherIntent()).setup();
		AppTestSupport.unlock(home.get());
		assertEquals(0, ShadowToast.shownToastCount());
		home.pause().resume();
		assertEquals(3, ((GridView) home.get().findViewById(R.id.gv_app_list)).getAdapter().getCount());
	}

	@Test
	public void forgotPinAnswersQuestionAndSetsNewPin() {
		register();
		LoginActivity1 lock = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		lock.findViewById(R.id.forgetPwdSimTxt).performClick();
		AppTestSupport.idle();
		// The forgot link shows the registered question, question 1.
		assertEquals(lock.getString(R.string.setQuestion1), ((TextView) lock.findViewById(R.id.tv_question)).getText().toString());

		answer(lock, "red");
		// A wrong answer only shows a toast; the right one moves on to the new-PIN prompt.
		assertEquals(lock.getString(R.string.security_answer_error_toast), ShadowToast.getTextOfLatestToast());
		answer(lock, "blue");
		assertEquals(lock.getString(R.string.input_new_password), message(lock));
		AppTestSupport.enterPin(lock, "5678");
		AppTestSupport.enterPin(lock, "5678");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

		// A fresh lock screen must accept the new PIN.
		assertUnlocks("5678");
	}

	@Test
	public void fiveWrongAnswersLockLikeWrongPins() {
		register();
		LoginActivity1 lock = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		// One wrong PIN is entered before the question is opened.
		AppTestSupport.enterPin(lock, "0000");
		lock.findViewById(R.id.forgetPwdSimTxt).performClick();
		AppTestSupport.idle();
		// Four wrong answers keep the question shown; the fifth sets the lock date, shows the lock
		// layout and hides both the question and the bottom bar.
		for (int i = 0; i < 4; i++) {
			answer(lock, "red");
			assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_set_question).getVisibility());
		}
		answer(lock, "red");
		assertNotNull(InfoApplication.getInstance().getDate());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_root).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.ll_set_question).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.bb_bottom).getVisibility());
	}

	@Test
	public void changePinChecksOldPinFirst() {
		register();
		// The reset action checks the current PIN first, and a wrong one reports 4 tries left, as
		// a normal unlock does.
		LoginActivity1 lock = start(new Intent("com.velvador.minfo.ACTION_RESET_PASSWORD"));
		AppTestSupport.enterPin(lock, "0000");
		assertEquals(lock.getString(R.string.security_answer_error, 4), message(lock));
		AppTestSupport.enterPin(lock, PIN);
		assertEquals(lock.getString(R.string.input_new_password), message(lock));
		AppTestSupport.enterPin(lock, "2468");
		AppTestSupport.enterPin(lock, "2468");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());

		assertUnlocks("2468");
	}

	@Test
	public void setQuestionSavesOwnQuestion() {
		register();
		LoginActivity1 lock = start(new Intent("com.velvador.minfo.ACTION_SET_QUESTION"));
		android.widget.Spinner spinner = (android.widget.Spinner) lock.findViewById(R.id.questionSpinner);
		assertEquals(lock.getString(R.string.setQuestion1), spinner.getSelectedItem());
		// The spinner's last item lets the person type their own question in a dialog.
		spinner.setSelection(spinner.getCount() - 1);
		AppTestSupport.idle();
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText("My first car?");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("My first car?", spinner.getSelectedItem());
		answer(lock, "beetle");
		// Answering saves the typed question and closes the screen; the forgot flow must then ask
		// that question and accept the same answer.
		assertTrue(lock.isFinishing());

		LoginActivity1 forgot = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		forgot.findViewById(R.id.forgetPwdSimTxt).performClick();
		AppTestSupport.idle();
		assertEquals("My first car?", ((TextView) forgot.findViewById(R.id.tv_question)).getText().toString());
		answer(forgot, "beetle");
		assertEquals(forgot.getString(R.string.input_new_password), message(forgot));
	}

	@Test
	public void setQuestionSavesTheFirstQuestionOfAnAccountWithoutOne() {
		register();
		InfoDatabase.getInstance().saveSecurityQuestion(null, null); // an account that has no question yet
		LoginActivity1 lock = start(new Intent("com.velvador.minfo.ACTION_SET_QUESTION"));
		// With no question stored, question 1, shown by default, is saved together with the answer
		// green.
		answer(lock, "green");
		assertTrue(lock.isFinishing());

		LoginActivity1 forgot = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		forgot.findViewById(R.id.forgetPwdSimTxt).performClick();
		AppTestSupport.idle();
		assertEquals(forgot.getString(R.string.setQuestion1), ((TextView) forgot.findViewById(R.id.tv_question)).getText().toString());
		answer(forgot, "green");
		assertEquals(forgot.getString(R.string.input_new_password), message(forgot));
	}

	@Test
	public void accessCheckedTableAsksForPinBeforeItOpens() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		AppInfo contacts = InfoDatabase.getInstance().queryAppByName("T_Contacts");
		contacts.setAccessChecked(true);
		InfoDatabase.getInstance().updateAppAccessChecked(contacts);
		home.pause().resume();
		AppTestSupport.idle();
		GridView grid = (GridView) home.get().findViewById(R.id.gv_app_list);
		// The loop walks the grid until it reaches the item named T_Contacts.
		int position = 0;
		while (!"T_Contacts".equals(((AppInfo) grid.getAdapter().getItem(position)).getAppName())) {
			position++;
		}

		// a wrong PIN keeps the table closed and does not count toward the lockout
		grid.performItemClick(null, position, position);
		// Tapping a checked table starts the lock for a result with the TABLE_CHECK action instead
		// of opening the table.
		Intent check = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.velvador.minfo.TABLE_CHECK", check.getAction());
		LoginActivity1 lock = start(check);
		AppTestSupport.enterPin(lock, "0000");
		// In check mode a wrong PIN ends the screen at once with RESULT_CANCELED instead of asking
		// again.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
		assertEquals(lock.getString(R.string.cancel_check_table), ShadowToast.getTextOfLatestToast());
		assertNull(InfoApplication.getInstance().getDate());
		shadowOf(home.get()).receiveResult(check, Activity.RESULT_CANCELED, null);
		// nothing was started after the check
		assertEquals("com.velvador.minfo.TABLE_CHECK", shadowOf(home.get()).peekNextStartedActivity().getAction());

		grid.performItemClick(null, position, position);
		check = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		lock = start(check);
		AppTestSupport.enterPin(lock, PIN);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// Once RESULT_OK is delivered, home must start the records screen for the table's uuid.
		shadowOf(home.get()).receiveResult(check, Activity.RESULT_OK, null);
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals("START_INFO_MANAGEMENT_ACTIVITY", open.getAction());
		assertEquals(contacts.getUuid(), open.getStringExtra("activity.record_management"));
	}

	// ---- how a person works the lock screen ----

	/** First run on the lock screen as the base activity starts it: PIN twice, question 1 answered "blue". */
	private static void register() {
		LoginActivity1 lock = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		AppTestSupport.enterPin(lock, PIN);
		AppTestSupport.enterPin(lock, PIN);
		answer(lock, "blue");
		assertTrue(InfoApplication.getInstance().isDataReady());
	}

	/**
	 * Checks that a newly started lock screen accepts the given PIN with RESULT_OK.
	 */
	private static void assertUnlocks(String pin) {
		LoginActivity1 lock = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity1.class));
		AppTestSupport.enterPin(lock, pin);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	/** Starts the lock screen; on a fresh device the person allows the permission prompt. */
	private static LoginActivity1 start(Intent intent) {
		// The intent is copied and given LoginActivity1 as its class, so action-only intents such
		// as ACTION_RESET_PASSWORD reach this activity, and the caller's intent is left unchanged.
		intent = new Intent(intent).setClass(RuntimeEnvironment.getApplication(), LoginActivity1.class);
		ActivityController<LoginActivity1> controller = Robolectric.buildActivity(LoginActivity1.class, intent).setup();
		// Only a raised permission request is answered, so a start on a device that has already
		// granted storage skips the prompt.
		if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
			AppTestSupport.allowPermissions(controller.get());
		}
		AppTestSupport.idle();
		return controller.get();
	}

	/** Types the answer to the security question and taps OK. */
	private static void answer(Activity lock, String text) {
		((EditText) lock.findViewById(R.id.et_answer)).setText(text);
		// Idling after typing and again after the tap lets posted work run before the next check.
		AppTestSupport.idle();
		// The OK button carries the string resource id text_ok as its view id.
		lock.findViewById(R.string.text_ok).performClick();
		AppTestSupport.idle();
	}

	/**
	 * Returns the lock screen's current prompt or error text.
	 */
	private static String message(Activity lock) {
		return ((TextView) lock.findViewById(R.id.messageSimTxt)).getText().toString();
	}
}
