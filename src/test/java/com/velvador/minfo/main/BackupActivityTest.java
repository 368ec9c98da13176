/*
 * Tests the backup screen. It shows the zip path and a storage pie drawn from file system stats,
 * writes a zip of the data folder when the bottom bar's button is tapped, and its menu opens the
 * recovery screen. openBackup first stores a table with one record, so the backup has data to zip.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	/** The backup screen as settings opens it, after the person has a table with a record. */
	static BackupActivity openBackup() throws Exception {
		RecordsFixture.homeWithTable();
		RecordsFixture.addRecord(System.currentTimeMillis(), "pen", "3", "2026-12-01 10:00", "red", "x");
		return Robolectric.buildActivity(BackupActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BackupActivity.class)).setup().get();
	}

	/** Taps the bottom bar's "Back up now"; returns the zip it wrote. */
	static File backUp(BackupActivity backup) {
		// The button is found by the id of its string resource.
		backup.findViewById(R.string.ok_to_backup).performClick();
		AppTestSupport.idle();
		File[] zips = new File(AppTestSupport.STORAGE, "minfo_backup").listFiles();
		// Exactly one zip must be in minfo_backup after a single backup.
		assertEquals(1, zips.length);
		return zips[0];
	}

	@Test
	public void showsPathAndStoragePieZipsTheDataAndMenuOpensSharing() throws Exception {
		File storage = AppTestSupport.STORAGE;
		// 400 MB of 4096-byte blocks, 100 MB of them free
		ShadowStatFs.registerStats(storage, 102400, 25600, 25600);
		BackupActivity backup = openBackup();

		String path = ((TextView) backup.findViewById(R.id.backup_path)).getText().toString();
		// Twelve digits follow "minfoback-" in the file name.
		assertTrue(path, path.matches("The backup is saved in the phone storage: /minfo_backup/minfoback-\\d{12}\\.zip"));
		ViewGroup pie = backup.findViewById(R.id.pinchart1);
		List<String> drawn = ChartCanvas.drawnBy(pie.getChildAt(0));
		// 102400 blocks of 4096 bytes make 400 MB, and 25600 free blocks make 100 MB. The pie
		// therefore draws a red used arc labelled 300 MB and a green free arc labelled 100 MB.
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Storage space", "arc #FF0000", "Used: 300 MB",
				"arc #00FF00", "Free: 100 MB")));

		File zip = backUp(backup);
		// The path is cut at its first '/', so prefixing the storage root gives the zip's real
		// path.
		assertEquals(storage + path.substring(path.indexOf('/')), zip.getPath());
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.getEntry(".db/infos_database.db") != null);
		}
		assertEquals("Backup finished.", ((TextView) backup.findViewById(R.id.progress_explain)).getText().toString());
		// The button stays disabled once a backup has finished.
		assertFalse(backup.findViewById(R.string.ok_to_backup).isEnabled());

		shadowOf(backup).clickMenuItem(R.id.action_settings);
		Intent recovery = shadowOf(backup).getNextStartedActivity();
		assertEquals(RecoveryActivity.class.getName(), recovery.getComponent().getClassName());
		assertTrue(recovery.getBooleanExtra("from_backup_view", false));
	}
}
