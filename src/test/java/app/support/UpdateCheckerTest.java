package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;

import com.velvador.minfo.dto.ClientUpdateDTO;
import com.velvador.minfo.main.AppsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.MinfoServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@Before
	public void runRequestsInTurn() {
		// Makes async tasks run inline on the calling thread, so an update check's request
		// finishes before idle() returns and its dialog or toast can be read at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The download path follows the name: versionName 4.1.4 gives a file named minfo-4.1.4.apk,
	 * the URI asserted on the download request below.
	 */
	private static ClientUpdateDTO version(int versionCode, String versionName) {
		ClientUpdateDTO version = new ClientUpdateDTO();
		version.setVersionCode(versionCode);
		version.setVersionName(versionName);
		version.setFilePath("http://127.0.0.1/minfo-" + versionName + ".apk");
		version.setRemark("Faster tables");
		return version;
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalledEqualOneIsNot() throws Exception {
		MinfoServer server = AppTestSupport.server();
		try {
			server.setLatestVersion(version(413, "4.1.3"));
			AppsActivity home = AppTestSupport.firstRun().get();
			// With 413 on the server the first run raises no dialog; with 414 set below, the
			// explicit check does.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			server.setLatestVersion(version(414, "4.1.4"));
			new UpdateChecker(home, false).checkUpdate();
			AppTestSupport.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Faster tables", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();

			DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
			ShadowDownloadManager shadowDownloads = shadowOf(downloads);
			assertEquals(1, shadowDownloads.getRequestCount());
			DownloadManager.Request request = shadowDownloads.getRequest(0);
			assertEquals(Uri.parse("http://127.0.0.1/minfo-4.1.4.apk"), shadowOf(request).getUri());
			File apk = new File(shadowOf(request).getDestination().getPath());
			// The destination is the hidden .mInfos folder on the device storage, with the file
			// named mInfo plus the version name.
			assertEquals(new File(AppTestSupport.STORAGE, ".mInfos/mInfo4.1.4.apk"), apk);

			// Nothing in this test writes the download, so the file is created here before the
			// completion broadcast that leads to the installer intent.
			apk.createNewFile();
			home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
			AppTestSupport.idle();
			Intent installer = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			assertEquals("com.velvador.minfo.fileprovider", installer.getData().getAuthority());
			assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		} finally {
			server.setLatestVersion(null);
		}
	}

	@Test
	public void checkAskedForWhileCurrentSaysItIsCurrent() throws Exception {
		AppTestSupport.server();
		AppsActivity home = AppTestSupport.firstRun().get();
		// Cleared so that the toast read below is the one from this check and not one left by the
		// first run.
		ShadowToast.reset();
		new UpdateChecker(home, true).checkUpdate();
		AppTestSupport.idle();
		assertEquals(home.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
	}
}
