/*
 * Drives the password-reset screen end to end: a user name is submitted to reveal the token and
 * new-password inputs, a wrong token is refused with a toast, and the token the test server holds
 * for that user completes the reset. The result is checked in the database by logging in with the
 * new password encrypted under the application key.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.dto.UserStateEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.db.InfoDatabase;
import util.CipherUtils;

@RunWith(RobolectricTestRunner.class)
public class ForgetManagerActivityTest {

	@Test
	public void getsATokenAndSetsANewPassword() throws Exception {
		LoginActivityTest.freshDevice();
		LoginActivityTest.register("erin001", "secret5");

		ForgetManagerActivity screen = Robolectric.buildActivity(ForgetManagerActivity.class).setup().get();
		LoginActivityTest.type(screen, R.id.et_cus, "erin001");
		LoginActivityTest.click(screen, R.id.btn_submit);
		// Submitting only the user name must reveal the token and password inputs.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_input).getVisibility());

		LoginActivityTest.type(screen, R.id.et_token, "nottoken");
		LoginActivityTest.type(screen, R.id.et_cpass, "newpass5");
		LoginActivityTest.type(screen, R.id.et_comfirmpass, "newpass5");
		LoginActivityTest.click(screen, R.id.btn_submit);
		assertEquals(screen.getString(R.string.tip_token_right_need), ShadowToast.getTextOfLatestToast());

		// The password fields still hold newpass5 from the refused attempt, so only the token is
		// replaced before the second submit.
		LoginActivityTest.type(screen, R.id.et_token, AppTestSupport.server().getResetToken("erin001"));
		LoginActivityTest.click(screen, R.id.btn_submit);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_success).getVisibility());
		assertEquals(UserStateEnum.LOGIN_SUCCESS, InfoDatabase.getInstance().login("erin001",
				CipherUtils.encrypt("newpass5", InfoApplication.appKey)));
	}
}
