/*
 * Robolectric tests of the login screen that drive it only through its views and menu, against the
 * test server and the app database. freshDevice runs before each test here and is reused by the
 * other screen tests in this package, as are the type, click and register helpers. A test passes
 * when the screen shows the expected toast or dialog text, starts the expected activity, or leaves
 * the expected user as the database's first login. Each new LoginActivity is built afresh, so the
 * started-activity queue being read belongs to that screen alone.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.http.UserRequest;
import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;

import com.velvador.minfo.dto.UserDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.db.InfoDatabase;
import util.CipherUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** The app started with storage allowed on a device with no account yet; server requests run in turn. */
	static void freshDevice() throws Exception {
		// With the executor replaced by Runnable::run, an AsyncTask runs its work on the calling
		// thread, so a click's server round trip has finished before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppTestSupport.server();
		AppTestSupport.prepareDevice();
		// The permissions are granted before the application's onCreate below, so startup sees
		// them as already given.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
		// onCreate is called again by hand so the application starts against the server, device
		// state and permissions set up above.
		InfoApplication.getInstance().onCreate();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// idle is called after each click so callers can assert on its effects right away.
		AppTestSupport.idle();
	}

	/** Registers an account through the register form of the login screen; returns the screen it opened. */
	static Intent register(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// On a device with no account the register menu item opens the register form directly;
		// once an account exists it first asks to switch user.
		shadowOf(login).clickMenuItem(R.id.loginbtn_register);
		return fillRegisterForm(login, name, password);
	}

	private static Intent fillRegisterForm(LoginActivity login, String name, String password) {
		type(login, R.id.logindialog_edittext_name, name);
		type(login, R.id.email_imput, name + "@example.com");
		type(login, R.id.logindialog_edittext_pwd, password);
		// The same password goes into the confirm field so the form's match check passes.
		type(login, R.id.confirm_pwd, password);
		click(login, R.id.loginbtn_register);
		return shadowOf(login).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		// Expects an explicit intent; a null or component-less intent throws and fails the test.
		return intent.getComponent().getClassName();
	}

	@Before
	public void setUp() throws Exception {
		freshDevice();
	}

	@Test
	public void registersThenLogsInLocallySwitchesUserAndOpensForgotPassword() throws Exception {
		Intent home = register("alice01", "secret1");
		assertEquals(MainActivity.class.getName(), screen(home));
		assertEquals("alice01", InfoDatabase.getInstance().queryFirstLogin().getUserName());
		// Registering seeds the database with three tables.
		assertEquals(3, InfoDatabase.getInstance().queryAppInfos().size());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A new login screen is pre-filled with the name of the first login user.
		assertEquals("alice01", ((TextView) login.findViewById(R.id.logindialog_edittext_name)).getText().toString());
		type(login, R.id.logindialog_edittext_pwd, "wrong1");
		click(login, R.id.login_Button);
		assertEquals(login.getString(R.string.register_user_error_pass_key), ShadowToast.getTextOfLatestToast());
		// A failed local login starts no screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		type(login, R.id.logindialog_edittext_pwd, "secret1");
		click(login, R.id.login_Button);
		assertEquals(MainActivity.class.getName(), screen(shadowOf(login).getNextStartedActivity()));

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.forget_pasword);
		assertEquals(ForgetManagerActivity.class.getName(), screen(shadowOf(login).getNextStartedActivity()));
		// With alice01 on the device, the register menu first shows a dialog naming her.
		shadowOf(login).clickMenuItem(R.id.loginbtn_register);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.user_exchange_tip, "alice01"),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Accepting the dialog opens the register form, shown by the email field becoming visible,
		// so fillRegisterForm can be used on this same screen.
		assertEquals(View.VISIBLE, login.findViewById(R.id.emailview).getVisibility());
		assertEquals(MainActivity.class.getName(), screen(fillRegisterForm(login, "bob0001", "secret2")));
		assertEquals("bob0001", InfoDatabase.getInstance().queryFirstLogin().getUserName());
	}

	@Test
	public void serverAccountLogsInOnADeviceWithoutOne() throws Exception {
		UserDTO user = new UserDTO();
		user.setUserName("carol01");
		// The password is encrypted with the app key before it goes to the server.
		user.setPassword(CipherUtils.encrypt("secret3", InfoApplication.appKey));
		SecurityDTO request = new SecurityDTO();
		request.setInfoField(JSON.toJSONString(user));
		// The account exists only on the server; the test requires status 1 before going on.
		assertEquals(1, UserRequest.request4Register(request).getStatus());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.logindialog_edittext_name, "carol01");
		type(login, R.id.logindialog_edittext_pwd, "wrong3");
		click(login, R.id.login_Button);
		// With no local account the wrong password gets the server login failure toast, not the
		// local pass-key error.
		assertEquals(login.getString(R.string.add_minfos_service_user_login_failure), ShadowToast.getTextOfLatestToast());
		type(login, R.id.logindialog_edittext_pwd, "secret3");
		click(login, R.id.login_Button);
		assertEquals(MainActivity.class.getName(), screen(shadowOf(login).getNextStartedActivity()));
		assertEquals("carol01", InfoDatabase.getInstance().queryFirstLogin().getUserName());
		// A server login stores the user locally and finishes the login screen.
		assertTrue(login.isFinishing());
	}
}
