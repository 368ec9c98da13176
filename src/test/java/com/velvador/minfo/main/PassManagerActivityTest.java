/*
 * Robolectric test that changing the password on the account screen succeeds several times in a
 * row and after a login, and leaves the device able to log in with the newest password. change
 * opens a fresh account screen for each change and checks its success toast and disabled button.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.velvador.minfo.R;
import com.velvador.minfo.dto.UserStateEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.db.InfoDatabase;
import util.CipherUtils;

import com.velvador.minfo.InfoApplication;

@RunWith(RobolectricTestRunner.class)
public class PassManagerActivityTest {

	/** Opens the account screen and changes the password; the button stays off after a change the server took. */
	private static void change(String oldPassword, String newPassword) {
		PassManagerActivity screen = Robolectric.buildActivity(PassManagerActivity.class).setup().get();
		// The current password goes into the field with id userName.
		LoginActivityTest.type(screen, R.id.userName, oldPassword);
		LoginActivityTest.type(screen, R.id.password, newPassword);
		LoginActivityTest.type(screen, R.id.passConfirm, newPassword);
		LoginActivityTest.click(screen, R.id.registe);

		assertEquals(screen.getString(R.string.hint_su_chgpass), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.registe).isEnabled());
	}

	@Test
	public void changesThePasswordOnTheServerAndTheDeviceTwiceAndAfterADeviceLogin() throws Exception {
		LoginActivityTest.freshDevice();
		LoginActivityTest.register("dave001", "secret4");

		change("secret4", "newpass4");
		// The second change must accept the password set by the first.
		change("newpass4", "newpass5");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen is pre-filled with the user's name, so only the password is typed.
		LoginActivityTest.type(login, R.id.logindialog_edittext_pwd, "newpass5");
		LoginActivityTest.click(login, R.id.login_Button);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		change("newpass5", "newpass6");

		// The device's own login check must accept the newest password encrypted with the app key.
		assertEquals(UserStateEnum.LOGIN_SUCCESS, InfoDatabase.getInstance().login("dave001",
				CipherUtils.encrypt("newpass6", InfoApplication.appKey)));
	}
}
