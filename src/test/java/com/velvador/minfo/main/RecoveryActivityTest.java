/*
 * Robolectric tests of RecoveryActivity, each starting from a zip written by
 * BackupActivityTest.backUp. Restoring that zip after every record and picture is deleted brings
 * back the rows, their stored time stamp and the picture file. A zip whose table page in the
 * database was overwritten ends in "Restore failed." with the button enabled again. In share mode,
 * the same button sends the chosen zip as a FileProvider stream. In both modes the button acts
 * only once a row of the list is chosen.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

	/**
	 * Clicks the list's child view at that position and then idles so the work the click posts can
	 * run; getChildAt counts only views on screen, so the row must be visible.
	 */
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
		// The submit button is looked up with R.string.ib_submit as its view id, so that is the id
		// the screen gives it.
		View restore = recovery.findViewById(R.string.ib_submit);
		assertEquals("Submit", ((TextView) restore).getText().toString());
		// nothing chosen: the button stays disabled
		assertFalse(restore.isEnabled());
		// Two taps on the same row leave the button disabled, as the next assertion shows; the
		// third tap below leaves it enabled.
		tapRow(recovery, 0);
		tapRow(recovery, 0);
		assertFalse(recovery.findViewById(R.string.ib_submit).isEnabled());

		tapRow(recovery, 0);
		recovery.findViewById(R.string.ib_submit).performClick();
		AppTestSupport.idle();

		assertEquals("Restore finished.", ((TextView) recovery.findViewById(R.id.progressTxt)).getText().toString());
		// Every row was deleted above, so each row counted here came back from the zip.
		assertEquals(2, InfoDatabase.getInstance().queryAllInfos(RecordsFixture.TABLE).size());
		InfoDTO cup = (InfoDTO) InfoDatabase.getInstance().queryInfoByUuid(RecordsFixture.TABLE, uuid);
		assertEquals("7", cup.getJsonInfo().getString("Count"));
		assertEquals("2026-11-02 08:30", cup.getJsonInfo().getString("Day"));
		// The time stamp written by addRecord as the row's second column comes back unchanged, not
		// the time of the restore.
		assertEquals(1000L, cup.getTimeStanp());
		// The picture deleted above is written back from the zip to the path stored in the
		// record's file row.
		assertTrue(new File(picture).isFile());
	}

	@Test
	public void aBackupWhoseTableIsDamagedIsReportedAsFailed() throws Exception {
		BackupActivity backup = BackupActivityTest.openBackup();
		File zip = BackupActivityTest.backUp(backup);
		// in the zip's database, the page of the table's rows is damaged, as by a copy that went wrong
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		// The database's path inside the zip, which is where the backup writes it.
		byte[] db = entries.get(".db/infos_database.db");
		File copy = File.createTempFile("backup", ".db");
		Files.write(copy.toPath(), db);
		// The page size and root page are read from a temporary copy of those same bytes, so the
		// offsets below match this file.
		SQLiteDatabase read = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int page = (int) DatabaseUtils.longForQuery(read, "pragma page_size", null);
		int root = (int) DatabaseUtils.longForQuery(read, "select rootpage from sqlite_master where name=?",
				new String[] {RecordsFixture.TABLE});
		read.close();
		copy.delete();
		// SQLite numbers pages from 1, so page n covers bytes (n-1)*size up to n*size, with the
		// end index exclusive. For example, with 4096-byte pages and root page 3, bytes 8192 to
		// 12287 are filled with 0x55, which overwrites the table's page so its rows cannot be
		// read.
		Arrays.fill(db, (root - 1) * page, root * page, (byte) 0x55);
		// The zip is written again with the same entry names, in the order they were read, because
		// the LinkedHashMap keeps insertion order.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}

		RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecoveryActivity.class)).setup().get();
		AppTestSupport.idle();
		tapRow(recovery, 0);
		recovery.findViewById(R.string.ib_submit).performClick();
		AppTestSupport.idle();

		assertEquals("Restore failed.", ((TextView) recovery.findViewById(R.id.progressTxt)).getText().toString());
		// After the failure the button is enabled again and the row is still chosen.
		assertTrue(recovery.findViewById(R.string.ib_submit).isEnabled());
	}

	@Test
	public void shareModeSendsTheChosenZip() throws Exception {
		BackupActivity backup = BackupActivityTest.openBackup();
		File zip = BackupActivityTest.backUp(backup);
		// The backup screen's settings item starts RecoveryActivity in share mode, and the intent
		// it started is used to build that screen.
		shadowOf(backup).clickMenuItem(R.id.action_settings);
		RecoveryActivity share = Robolectric.buildActivity(RecoveryActivity.class,
				shadowOf(backup).getNextStartedActivity()).setup().get();
		AppTestSupport.idle();

		assertEquals("Share a backup", share.getActionBar().getTitle().toString());
		TextView button = share.findViewById(R.string.ib_submit);
		assertEquals("Share", button.getText().toString());
		// Drains the intents started while the screen was set up, so the assertNull below sees
		// only what the Share click starts.
		while (shadowOf(share).getNextStartedActivity() != null) {
			// screens started before this one
		}
		// With no row chosen, Share starts nothing.
		button.performClick();
		assertNull(shadowOf(share).getNextStartedActivity());

		tapRow(share, 0);
		share.findViewById(R.string.ib_submit).performClick();
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The stream is the zip's URI under the app's FileProvider authority, and the
		// read-permission flag lets the receiving app open it.
		assertEquals(FileProvider.getUriForFile(share, "com.velvador.minfo.fileprovider", zip),
				sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
