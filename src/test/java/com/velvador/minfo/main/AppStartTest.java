/*
 * Checks a first run from the launcher. The storage root points at the test storage, the database
 * file is created under .mInfos/.db, and template and user tables exist. The home grid shows one
 * cell per table and the application reports its data ready. Every captured log message is then
 * scanned, and the test fails if any contains the current user's stored password.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensHomeGridWithStorageDatabaseAndTables() throws Exception {
		AppsActivity home = AppTestSupport.firstRun().get();

		assertEquals(AppTestSupport.STORAGE.getPath(), InfoConstants.SD_ROOT_PATH);
		assertTrue(new File(AppTestSupport.STORAGE, ".mInfos/.db/infos_database.db").isFile());
		assertTrue(InfoDatabase.getInstance().queryTemplateApps().size() > 0);
		int tables = InfoDatabase.getInstance().queryAppInfos().size();
		assertTrue(tables > 0);
		assertEquals(tables, ((GridView) home.findViewById(R.id.gv_app_list)).getAdapter().getCount());
		assertTrue(InfoApplication.getInstance().isDataReady());
		// the new user is logged, its stored password is not
		String password = InfoDatabase.getInstance().queryCurrentUser().getPassword();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// String.valueOf also covers log items whose message is null.
			assertFalse(item.msg, String.valueOf(item.msg).contains(password));
		}
	}
}
