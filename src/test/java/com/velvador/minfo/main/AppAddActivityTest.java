/*
 * Covers the table-creation screen as it is reached from the home grid: typed columns, an icon
 * picked from the gallery, the access flag, copying a template through the picker, and the
 * refusals of bad input. Each test starts with a first run. The helpers tap the real buttons and
 * dialogs, then let the main looper idle, so the work done on click is finished before the
 * database or views are read. The results are checked in the database (column types, column names,
 * icon path, description) and on the home grid. gridNames pauses and resumes the home screen so
 * that the grid reloads. restart kills the process and clears the bitmap cache to prove that icons
 * are read back from their files.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.PropertyDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppAddActivityTest {

	/** The add screen, opened from the home grid's button by the action it sends. */
	static AppAddActivity openAddScreen(AppsActivity home) {
		// Resolves the started intent through the package manager first, so the test fails if the
		// home button's action stops reaching AppAddActivity.
		home.findViewById(R.id.btn_add_app).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AppAddActivity.class.getName(),
				home.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(AppAddActivity.class, intent).setup().get();
	}

	/** Taps the screen's icon button and picks a picture from the gallery. */
	static void pickPicture(AbstractPhotoActivity screen, int iconButton) throws Exception {
		// A 300 by 200 solid red PNG, so a red centre pixel later identifies icons made from it.
		File picture = new File(AppTestSupport.STORAGE, "DCIM/dog.png");
		picture.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screen.findViewById(iconButton).performClick();
		// The first item of the icon dialog must lead to an ACTION_GET_CONTENT request, which is
		// then answered with the file's URI as if the gallery returned it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppTestSupport.idle();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	/**
	 * The radio buttons map to column types in order: radioButton1 to radioButton5 give TEXT,
	 * DATA, DATE, SELECTION and PASSWORD, as asserted in the first test.
	 */
	private static void addColumn(AppAddActivity add, String name, int radioId) {
		((EditText) add.findViewById(R.id.propertyName)).setText(name);
		((RadioGroup) add.findViewById(R.id.data_type_input_check_radiogroup1)).check(radioId);
		add.findViewById(R.id.add_button).performClick();
		AppTestSupport.idle();
	}

	/** Taps Create table and confirms the success dialog; the screen closes. */
	private static void createAndConfirm(AppAddActivity add) {
		add.findViewById(R.string.create_table).performClick();
		AppTestSupport.idle();
		// Only a successful create shows this message; confirming it must finish the screen.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The table was created", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(add.isFinishing());
	}

	/** Taps the template button, picks the named template and confirms. */
	private static void copyTemplate(AppAddActivity add, String name) {
		add.findViewById(R.id.chooseBtn).performClick();
		AppTestSupport.idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's view is a grid of template tables; only the one whose name matches is
		// clicked, and with no match the positive button just confirms nothing.
		GridView templates = (GridView) shadowOf(picker).getView();
		for (int i = 0; i < templates.getCount(); i++) {
			if (name.equals(((AppInfo) templates.getItemAtPosition(i)).getAppName())) {
				templates.performItemClick(null, i, i);
			}
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/** The colour in the middle of each table's icon on the home grid, by table name. */
	private static Map<String, Integer> gridIcons(AppsActivity home) {
		// Records the centre pixel of each grid icon so that icons can be compared by colour, both
		// between tables and across a restart.
		GridView grid = home.findViewById(R.id.gv_app_list);
		Map<String, Integer> icons = new HashMap<String, Integer>();
		for (int i = 0; i < grid.getCount(); i++) {
			ImageView icon = grid.getAdapter().getView(i, null, grid).findViewById(R.id.iv_app_ico);
			Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			icons.put(((AppInfo) grid.getItemAtPosition(i)).getAppName(),
					bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		}
		return icons;
	}

	/** The app's process ends; the person starts it again from the launcher and unlocks it. */
	private static AppsActivity restart() throws Exception {
		AppTestSupport.newProcess();
		// Without clearing the in-memory bitmaps, the restarted grid could show cached icons, and
		// the comparison would not prove that the files are read back.
		BitmapCache.bitmaps.clear();
		ActivityController<AppsActivity> home = Robolectric.buildActivity(AppsActivity.class,
				AppTestSupport.launcherIntent()).setup();
		AppTestSupport.unlock(home.get());
		// The pause and resume after unlocking let the grid reload with the database open.
		home.pause().resume();
		AppTestSupport.idle();
		return home.get();
	}

	private static List<String> gridNames(ActivityController<AppsActivity> home) {
		home.pause().resume();
		AppTestSupport.idle();
		GridView grid = home.get().findViewById(R.id.gv_app_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			names.add(((AppInfo) grid.getItemAtPosition(i)).getAppName());
		}
		return names;
	}

	private static List<DataTypeEnum> types(AppInfo table) {
		// Called before the column list is read; the list is taken from the table after this call.
		table.jsonString2List();
		List<DataTypeEnum> types = new ArrayList<DataTypeEnum>();
		for (Domain column : table.getPropertyDomainList()) {
			types.add(((PropertyDomain) column).getDataType());
		}
		return types;
	}

	@Test
	public void addTableWithTypedColumnsIconAndAccessFlag() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		AppAddActivity add = openAddScreen(home.get());
		((EditText) add.findViewById(R.id.app_name)).setText("Pets");
		addColumn(add, "Name", R.id.radioButton1);
		addColumn(add, "Weight", R.id.radioButton2);
		addColumn(add, "Born", R.id.radioButton3);
		addColumn(add, "Kind", R.id.radioButton4);
		addColumn(add, "ChipCode", R.id.radioButton5);
		// Five distinct, valid names give five rows; refused names would not add one.
		assertEquals(5, ((ListView) add.findViewById(R.id.propertyList)).getCount());

		pickPicture(add, R.id.app_icon_btn);
		// Index 1 of the compound drawables is the top one, where the picked picture is shown on
		// the button.
		assertNotNull(((Button) add.findViewById(R.id.app_icon_btn)).getCompoundDrawables()[1]);
		((CheckBox) add.findViewById(R.id.is_access)).setChecked(true);
		createAndConfirm(add);

		AppInfo pets = InfoDatabase.getInstance().queryAppByName("Pets");
		assertEquals(Arrays.asList(DataTypeEnum.TEXT, DataTypeEnum.DATA, DataTypeEnum.DATE, DataTypeEnum.SELECTION,
				DataTypeEnum.PASSWORD), types(pets));
		assertTrue(pets.isAccessChecked());
		assertNotNull(BitmapFactory.decodeFile(pets.getIconPath()));
		// The two leading system columns come first, then the user's columns in the order they
		// were added.
		assertEquals(Arrays.asList("_uuid", "timestanp", "Name", "Weight", "Born", "Kind", "ChipCode"),
				Arrays.asList(InfoDatabase.getInstance().queryColumnNames("Pets")));
		assertTrue(gridNames(home).contains("Pets"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void copyTemplateThroughPicker() throws Exception {
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		AppAddActivity add = openAddScreen(home.get());
		copyTemplate(add, "Books");
		assertEquals("Books", ((EditText) add.findViewById(R.id.app_name)).getText().toString());
		assertEquals(4, ((ListView) add.findViewById(R.id.propertyList)).getCount());
		createAndConfirm(add);

		AppInfo created = InfoDatabase.getInstance().queryAppByName("Books");
		// A copied template keeps its built-in icon name rather than a file path; the
		// picture-based icon of the second copy is checked by colour instead.
		assertEquals("minfo_icon_books", created.getIconPath());
		assertEquals(Arrays.asList(DataTypeEnum.TEXT, DataTypeEnum.TEXT, DataTypeEnum.DATE, DataTypeEnum.DATA),
				types(created));
		assertTrue(gridNames(home).contains("Books"));

		// The same template again, named Novels, with a picture picked for its icon.
		add = openAddScreen(home.get());
		copyTemplate(add, "Books");
		((EditText) add.findViewById(R.id.app_name)).setText("Novels");
		pickPicture(add, R.id.app_icon_btn);
		createAndConfirm(add);
		assertTrue(gridNames(home).contains("Novels"));
		Map<String, Integer> icons = gridIcons(home.get());
		assertEquals(Color.RED, (int) icons.get("Novels"));
		// The template icon has a different centre colour, so a red Books icon would mean the
		// picture leaked into the wrong table.
		assertNotEquals(Color.RED, (int) icons.get("Books"));

		// After a restart the picture is read back from its file; the other tables keep their icons.
		assertEquals(icons, gridIcons(restart()));
	}

	@Test
	public void emptyNamesAndInvalidNamesAreRefused() throws Exception {
		AppAddActivity add = openAddScreen(AppTestSupport.firstRun().get());
		ListView columns = add.findViewById(R.id.propertyList);

		// With no name and no columns, create is refused by a dialog before anything else happens.
		add.findViewById(R.string.create_table).performClick();
		assertEquals("Enter a table name and add at least one column",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An empty column name gives a toast, a name starting with a digit gives a dialog, and a
		// repeated name is refused even with another type, leaving one column.
		addColumn(add, "", R.id.radioButton1);
		assertEquals("Enter a column name", ShadowToast.getTextOfLatestToast());
		addColumn(add, "2nd", R.id.radioButton1);
		assertEquals("A column name may hold only letters, digits and underscores, and may not start with a digit",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		addColumn(add, "Note", R.id.radioButton1);
		addColumn(add, "Note", R.id.radioButton2);
		assertEquals("The table already has a column of that name",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, columns.getCount());

		((EditText) add.findViewById(R.id.app_name)).setText("my notes");
		add.findViewById(R.string.create_table).performClick();
		assertEquals("A table name may hold only letters, digits and underscores, and may not start with a digit",
				ShadowToast.getTextOfLatestToast());
		assertNull(InfoDatabase.getInstance().queryAppByName("my notes"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void copiedDescriptionIsKeptWhenTheNameIsTakenAndRetried() throws Exception {
		AppAddActivity add = openAddScreen(AppTestSupport.firstRun().get());
		copyTemplate(add, "Books");
		((EditText) add.findViewById(R.id.app_name)).setText("T_Contacts");
		add.findViewById(R.string.create_table).performClick();
		AppTestSupport.idle();
		assertEquals("The table T_Contacts could not be created: the name is taken",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) add.findViewById(R.id.app_name)).setText("Novels");
		createAndConfirm(add);
		assertEquals("Books read, with the author, finish date and rating",
				InfoDatabase.getInstance().queryAppByName("Novels").getAppDes());
	}
}
