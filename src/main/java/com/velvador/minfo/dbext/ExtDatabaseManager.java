/*
 * Reads app records, per-app info rows and their linked file and reminder records from a SQLite
 * database obtained through InfoDbHelper. The constructor opens the database at once, and every
 * fetch method calls open() again first, so a handle closed by close() is reopened on the next
 * read. fetchAllApp reads apps_info. fetchInfosByAppName reads a table named after the app and,
 * for each row, calls fetchFFiles to attach at most one matching files_func_info row.
 * fetchColumnNamesByAppName returns that table's column layout without reading any rows.
 */
package com.velvador.minfo.dbext;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import infodb.InfoDbHelper;

public class ExtDatabaseManager {
	private InfoDbHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	public ExtDatabaseManager(String dbName){
		mDbHelper = new InfoDbHelper(new ExtDatabaseContext(InfoApplication.getInstance()),dbName);
		open();
	}
	
	public void open() throws SQLException {
		// Reopens when no handle has been obtained yet or the current one is closed, for example
		// after close(); an open handle is reused.
		if (!StringUtils.isObjNotNull(mDatabase) || !mDatabase.isOpen()) {
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}

	public void close() {
		mDbHelper.close();
	}
	
	public List<Domain> fetchAllApp(){
		List<Domain> apps = new ArrayList<Domain>();
		open();
		String sql = "select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info";
		Cursor cursor = mDatabase.rawQuery(sql, new String[]{});
		while (cursor.moveToNext()) {
			AppInfo app = new AppInfo();
			app.setUuid(cursor.getString(0));
			app.setAppName(cursor.getString(1));
			app.setAppDes(cursor.getString(2));
			app.setJsonString(cursor.getString(3));
			app.setIconPath(cursor.getString(4));
			// Column 5 holds an integer flag; only 1 counts as checked, and any other value,
			// including 0, gives false.
			app.setAccessChecked(cursor.getInt(5) == 1?true:false);
			apps.add(app);
		}
		cursor.close();
		return apps;
	}
	
	public List<Domain> fetchInfosByAppName(String appName) {
		List<Domain> infos = new ArrayList<Domain>();
		open();
		// The app name itself is the table name, so each app's records sit in a table of their
		// own.
		String sql = "select * from " + appName;
		Cursor cursor = mDatabase.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			InfoDTO info = new InfoDTO();
			info.setUuid(cursor.getString(0));
			// Column 1 holds the timestamp as text; a non-numeric value makes parseLong throw and
			// ends the whole fetch.
			info.setTimeStanp(Long.parseLong(cursor.getString(1)));
			JSONObject objProperties = new JSONObject();
			// Columns from index 2 on are copied by name, so the properties follow the table's own
			// layout; a table with uuid, time, title and note yields {"title":…, "note":…}.
			for(int i = 2;i < cursor.getColumnCount();++i){
				try {
					objProperties.put(cursor.getColumnName(i), cursor.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			info.setJsonInfo(objProperties);
			// One extra query runs per row; the info keeps a null FunctionFile when no file record
			// matches.
			FunctionFile ff = fetchFFiles(appName, info.getUuid());
			info.setFunctionFile(ff);
			infos.add(info);
		}
		cursor.close();
		return infos;
	}
	
	public FunctionFile fetchFFiles(String appName, String infoUuid) {
		FunctionFile ff = null;
		open();
		String sql = "select * from files_func_info where appName=? and appRecordId=?";
		Cursor cursor = mDatabase.rawQuery(sql, new String[]{appName, infoUuid});
		// Only the first matching row is used.
		if (cursor.moveToFirst()) {
			ff = new FunctionFile();
			ff.setUuid(cursor.getString(0));
			ff.setAppName(cursor.getString(1));
			ff.setInfoUuid(cursor.getString(2));
			ff.setFilePaths(cursor.getString(3));
			ff.setRemindTime(cursor.getString(4));
			// Columns 5 to 7 are read in guarded blocks, so a failure there is logged and leaves
			// only those fields unset while the fields read earlier keep their values.
			try {
				ff.setRemindType(cursor.getString(5));
				ff.setLunar(cursor.getInt(6) == 1?true:false);
			} catch (Exception e) {
				Log.e("Minfo.Log", "setRemindType setLunar ex," +e.getMessage());
			}
			try {
				ff.setLocation(cursor.getString(7));
			} catch (Exception e) {
				Log.e("Minfo.Log", "setLocation ex," +e.getMessage());
			}
		}
		cursor.close();
		return ff;
	}
	
	public String[] fetchColumnNamesByAppName(String appName) {
		open();
		// LIMIT 0 returns no rows, but the cursor still describes every column of the table.
		String sql = "select * from " + appName + " LIMIT 0";
		Cursor cursor = mDatabase.rawQuery(sql, null);
		if(cursor != null){
			return cursor.getColumnNames();
		} else {
			return null;
		}
	}
	
}
