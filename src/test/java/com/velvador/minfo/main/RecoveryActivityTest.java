package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.InfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

	private static void tapRow(RecoveryActivity recovery, int position) {
		ListView list = recovery.findViewById(R.id.recoverList);
		list.performItemClick(list.getChildAt(position), position, position);
		AppTestSupport.idle();
	}

	@Test
	public void restoreBringsBackDeletedRecordsAndTheirFiles() throws Exception {
		BackupActivity backup = BackupActivityTest.openBackup();
		String uuid = RecordsFixture.addRecord(1000L, "cup", "7", "2026-11-02 08:30", "green", "y");
		String picture = RecordsFixture.picture("cup.png", 0xFF00FF00);
		RecordsFixture.addFunctionFile(uuid, "[\"" + picture + "\"]", null, null);
		File zip = BackupActivityTest.backUp(backup);

		// the person deletes the records and the picture goes
		for (Object record : InfoDatabase.getInstance().queryAllInfos(RecordsFixture.TABLE)) {
			InfoDatabase.getInstance().deleteRowsByUuid(RecordsFixture.TABLE, ((InfoDTO) record).getUuid());
		}
		new File(picture).delete();

		RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecoveryActivity.class)).setup().get();
		AppTestSupport.idle();
		ListView list = recovery.findViewById(R.id.recoverList);
		assertEquals(1, list.getCount());
		assertEquals(zip.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.itemName)).getText().toString());
		View restore = recovery.findViewById(R.string.ib_submit);
		assertEquals("Submit", ((TextView) restore).getText().toString());
		// nothing chosen: the button stays disabled
		assertFalse(restore.isEnabled());
		tapRow(recovery, 0);
		tapRow(recovery, 0);
		assertFalse(recovery.findViewById(R.string.ib_submit).isEnabled());

		tapRow(recovery, 0);
		recovery.findViewById(R.string.ib_submit).performClick();
		AppTestSupport.idle();

		assertEquals("Restore finished.", ((TextView) recovery.findViewById(R.id.progressTxt)).getText().toString());
		assertEquals(2, InfoDatabase.getInstance().queryAllInfos(RecordsFixture.TABLE).size());
		InfoDTO cup = (InfoDTO) InfoDatabase.getInstance().queryInfoByUuid(RecordsFixture.TABLE, uuid);
		assertEquals("7", cup.getJsonInfo().getString("Count"));
		assertEquals("2026-11-02 08:30", cup.getJsonInfo().getString("Day"));
		assertEquals(1000L, cup.getTimeStanp());
		assertTrue(new File(picture).isFile());
	}

	@Test
	public void shareModeSendsTheChosenZip() throws Exception {
		BackupActivity backup = BackupActivityTest.openBackup();
		File zip = BackupActivityTest.backUp(backup);
		shadowOf(backup).clickMenuItem(R.id.action_settings);
		RecoveryActivity share = Robolectric.buildActivity(RecoveryActivity.class,
				shadowOf(backup).getNextStartedActivity()).setup().get();
		AppTestSupport.idle();

		assertEquals("Share a backup", share.getActionBar().getTitle().toString());
		TextView button = share.findViewById(R.string.ib_submit);
		assertEquals("Share", button.getText().toString());
		while (shadowOf(share).getNextStartedActivity() != null) {
			// screens started before this one
		}
		button.performClick();
		assertNull(shadowOf(share).getNextStartedActivity());

		tapRow(share, 0);
		share.findViewById(R.string.ib_submit).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(FileProvider.getUriForFile(share, "com.velvador.minfo.fileprovider", zip),
				sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
