/*
 * Exercises the full-screen picture pager opened from a record's thumbnail. The first test builds
 * a record with two pictures, opens the second one and pages back to the first. It then shares
 * that picture through the app's file provider and deletes both pictures in turn, checking the
 * pager and the stored file list after each delete. The second test deletes the only picture,
 * opens the pager again from the row the list still shows and recreates the activity, which must
 * keep its title.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.phview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.InfoDatabase;

import org.json.JSONArray;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

	@Test
	public void picturesOfARecordPageShareAndDelete() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		String red = RecordsFixture.picture("red.png", 0xFFFF0000);
		String blue = RecordsFixture.picture("blue.png", 0xFF0000FF);
		// The record's file list is a JSON array of two image entries, red then blue, so red is
		// position 0 and blue position 1.
		String ffUuid = RecordsFixture.addFunctionFile(RecordsFixture.addRecord(1700000000000L, "trip", "1", "", "red", ""),
				"[{\"fileType\":\"image\",\"filePath\":\"" + red + "\"},{\"fileType\":\"image\",\"filePath\":\"" + blue
						+ "\"}]", null, null);
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		ViewGroup thumbs = (ViewGroup) listView.getAdapter().getView(0, null, listView).findViewById(R.id.item_container);
		// Tapping the second thumbnail must open the pager at index 1, shown as picture 2 in the
		// title.
		thumbs.getChildAt(1).findViewById(R.id.left_img).performClick();

		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Idling lets the pager load its pages before the adapter and title are read.
		AppTestSupport.idle();
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals("Things · picture 2", pager.getActionBar().getTitle().toString());
		viewPager.setCurrentItem(0);
		AppTestSupport.idle();
		assertEquals("Things · picture 1", pager.getActionBar().getTitle().toString());
		// The page view is looked up with the picture's path as its tag; if no view carries that
		// tag, the first child of the pager's first page is taken instead.
		PhotoView photo = (PhotoView) viewPager.findViewWithTag(red);
		if (photo == null) {
			photo = (PhotoView) ((ViewGroup) viewPager.getChildAt(0)).getChildAt(0);
		}
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		shadowOf(pager).clickMenuItem(R.id.menu_share);
		AppTestSupport.idle();
		// The share action starts a chooser whose wrapped intent is an ACTION_SEND carrying the
		// picture as a stream; the Uri must use the app's file provider authority and be readable.
		Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.velvador.minfo.fileprovider", image.getAuthority());
		assertNotNull(pager.getContentResolver().openInputStream(image));

		shadowOf(pager).clickMenuItem(R.id.menu_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the first delete removes the red picture, leaving one page and a stored list
		// whose only entry is blue.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(1, viewPager.getAdapter().getCount());
		JSONArray stored = InfoDatabase.getInstance().queryFunctionFileByUuid(ffUuid).getFilePathJsonArray();
		assertEquals(1, stored.length());
		assertEquals(blue, stored.getJSONObject(0).getString("filePath"));

		shadowOf(pager).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Deleting the last picture closes the pager and leaves an empty JSON array in the stored
		// record.
		assertTrue(pager.isFinishing());
		assertEquals("[]", InfoDatabase.getInstance().queryFunctionFileByUuid(ffUuid).getFilePaths());
	}

	@Test
	public void pagerOfARecordWithoutPicturesSurvivesTurningTheScreen() throws Exception {
		ActivityController<AppsActivity> home = RecordsFixture.homeWithTable();
		String red = RecordsFixture.picture("red.png", 0xFFFF0000);
		RecordsFixture.addFunctionFile(RecordsFixture.addRecord(1700000000000L, "trip", "1", "", "red", ""),
				"[{\"fileType\":\"image\",\"filePath\":\"" + red + "\"}]", null, null);
		AppInfoActivity list = RecordsFixture.openTable(home.get()).get();
		ListView listView = (ListView) list.findViewById(R.id.info_table_list);
		View thumb = ((ViewGroup) listView.getAdapter().getView(0, null, listView).findViewById(R.id.item_container))
				.getChildAt(0).findViewById(R.id.left_img);
		// the only picture is deleted in the pager while the list (in search mode) still shows its row
		thumb.performClick();
		ImagePagerActivity first = Robolectric.buildActivity(ImagePagerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(first).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(first.isFinishing());

		// The list row still shows the deleted picture's thumbnail, so this tap opens a pager for
		// a record that now has no pictures; recreating that pager must not lose its title.
		thumb.performClick();
		ActivityController<ImagePagerActivity> pager = Robolectric.buildActivity(ImagePagerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		pager.recreate();
		assertEquals("Things · picture 1", pager.get().getActionBar().getTitle().toString());
	}
}
