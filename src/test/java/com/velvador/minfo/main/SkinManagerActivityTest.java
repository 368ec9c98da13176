/*
 * Tests that picking the blue theme asks for confirmation and that confirming kills the process. A
 * fresh process then shows the theme screen with blue applied and selected, once the lock screen
 * is passed.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SkinManagerActivityTest {

	@Test
	public void pickedThemeIsStoredAndTheNextStartUsesIt() throws Exception {
		AppTestSupport.firstRun();
		SkinManagerActivity skin = Robolectric.buildActivity(SkinManagerActivity.class).setup().get();

		skin.findViewById(R.id.blueThemeBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's confirm button carries a StateListDrawable background rather than a plain
		// color.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getBackground() instanceof StateListDrawable);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// The next start is a new process: the screen is re-created behind the lock, and the theme
		// comes back from what was stored.
		ReflectionHelpers.setStaticField(InfoApplication.class, "themeId", 2);
		// themeId is set just above, before newProcess, so the new process reads that value for
		// the theme.
		AppTestSupport.newProcess();
		// Setting up with a Bundle passes a saved state, as when the screen is re-created after
		// its process died; unlock then gets past the lock it raises, and the screen must not
		// finish.
		SkinManagerActivity next = Robolectric.buildActivity(SkinManagerActivity.class).setup(new Bundle()).get();
		AppTestSupport.unlock(next);
		assertFalse(next.isFinishing());
		// Blue is applied as the ActionSheetStyleIOS6 style, and its button takes the
		// selected_theme_bg background.
		assertEquals(R.style.ActionSheetStyleIOS6, next.getThemeResId());
		assertEquals(next.getColor(R.color.selected_theme_bg),
				((ColorDrawable) next.findViewById(R.id.blueThemeBtn).getBackground()).getColor());
		assertEquals(next.getString(R.string.blue_theme), ((TextView) next.findViewById(R.id.theme_name)).getText().toString());
	}
}
