package com.velvador.minfo.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.PropertyDomain;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.db.InfoDatabase;
import util.CipherUtils;

/**
 * The records tests' table: "Things" with a column of every type, put in the database as the
 * table editor leaves it, and records put in as a restored backup leaves them.
 */
final class RecordsFixture {

	static final String TABLE = "Things";

	static final String[] COLUMNS = {"Name", "Count", "Day", "Color", "Secret"};

	private RecordsFixture() {
	}

	/** First run, then the Things table on the home grid; returns the resumed home. */
	static ActivityController<AppsActivity> homeWithTable() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<AppsActivity> home = AppTestSupport.firstRun();
		List<Domain> props = new ArrayList<Domain>();
		props.add(new PropertyDomain("Name", DataTypeEnum.TEXT));
		props.add(new PropertyDomain("Count", DataTypeEnum.DATA));
		props.add(new PropertyDomain("Day", DataTypeEnum.DATE));
		props.add(new PropertyDomain("Color", DataTypeEnum.SELECTION, "red,green"));
		props.add(new PropertyDomain("Secret", DataTypeEnum.PASSWORD));
		InfoDatabase.getInstance().insertAppInfo(new AppInfo(TABLE, props, "ic_launcher"));
		home.pause().resume();
		AppTestSupport.idle();
		return home;
	}

	static AppInfo table() {
		return (AppInfo) InfoApplication.findDomainByAppName(TABLE);
	}

	/** A record as stored: encrypted values, time stamp in ms; returns its uuid. */
	static String addRecord(long time, String... values) {
		String[] row = new String[values.length + 2];
		row[0] = UUID.randomUUID().toString();
		row[1] = String.valueOf(time);
		for (int i = 0; i < values.length; i++) {
			row[i + 2] = CipherUtils.encrypt(values[i], InfoApplication.appKey);
		}
		InfoDatabase.getInstance().insertIntoTable(TABLE, InfoDatabase.getInstance().queryColumnNames(TABLE), row);
		return row[0];
	}

	/** The record's files_func_info row (pictures, reminder, location); returns its uuid. */
	static String addFunctionFile(String recordUuid, String filePaths, String remindTime, String location) {
		FunctionFile ff = new FunctionFile();
		ff.setUuid(UUID.randomUUID().toString());
		ff.setAppName(TABLE);
		ff.setInfoUuid(recordUuid);
		ff.setFilePaths(filePaths);
		ff.setRemindTime(remindTime);
		ff.setRemindType(remindTime == null ? null : "SINGLE_TIME");
		ff.setLocation(location);
		InfoDatabase.getInstance().insertFunctionFile(ff);
		return ff.getUuid();
	}

	/** A small picture file under the storage's .mInfos folder. */
	static String picture(String name, int color) throws Exception {
		File file = new File(AppTestSupport.STORAGE, ".mInfos/images/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	/** Taps the table on the home grid and opens the record list it starts. */
	static ActivityController<AppInfoActivity> openTable(AppsActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.gv_app_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (TABLE.equals(((AppInfo) grid.getAdapter().getItem(i)).getAppName())) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<AppInfoActivity> list = Robolectric.buildActivity(AppInfoActivity.class, intent).setup();
		AppTestSupport.idle();
		return list;
	}
}
