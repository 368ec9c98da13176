package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

	@Test
	public void changesThePasswordOnTheServerAndTheDevice() throws Exception {
		LoginActivityTest.freshDevice();
		LoginActivityTest.register("dave001", "secret4");

		PassManagerActivity screen = Robolectric.buildActivity(PassManagerActivity.class).setup().get();
		LoginActivityTest.type(screen, R.id.userName, "secret4");
		LoginActivityTest.type(screen, R.id.password, "newpass4");
		LoginActivityTest.type(screen, R.id.passConfirm, "newpass4");
		LoginActivityTest.click(screen, R.id.registe);

		assertEquals(screen.getString(R.string.hint_su_chgpass), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.registe).isEnabled());
		assertEquals(UserStateEnum.LOGIN_SUCCESS, InfoDatabase.getInstance().login("dave001",
				CipherUtils.encrypt("newpass4", InfoApplication.appKey)));
	}
}
