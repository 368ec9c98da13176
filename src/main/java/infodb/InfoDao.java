/*
 * Reads app records, per-app tables and their linked file records from a SQLite database opened
 * through InfoDbHelper with an ExtDatabaseContext. Each query calls ensureOpen first, walks a
 * cursor, maps columns by position into domain objects, and closes the cursor. queryTableRecords
 * calls queryFunctionFile once per row, so reading a table costs one extra query per record.
 */
package infodb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.dbext.ExtDatabaseContext;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoDao {
	
	private InfoDbHelper helper ;
	private SQLiteDatabase database ;
	
	public InfoDao(String dbName) {
		helper = new InfoDbHelper(new ExtDatabaseContext(InfoApplication.getInstance()), dbName);
		ensureOpen();
	}
	
	public List<Domain> queryAppInfos() {
		List<Domain> list = new ArrayList<Domain>();
		ensureOpen();
		// The getString and getInt indexes below follow this select list's order, so adding a
		// column means keeping positions 0 to 5 aligned.
		Cursor cursor = database.rawQuery("select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info", 
				new String[]{});
		while(cursor.moveToNext()) {
			AppInfo appInfo = new AppInfo();
			appInfo.setUuid(cursor.getString(0));
			appInfo.setAppName(cursor.getString(1));
			appInfo.setAppDes(cursor.getString(2));
			appInfo.setJsonString(cursor.getString(3));
			appInfo.setIconPath(cursor.getString(4));
			// Only the integer 1 reads as checked; any other value is false.
			appInfo.setAccessChecked(cursor.getInt(5) == 1 ? true : false);
			list.add(appInfo);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * LIMIT 0 returns no rows, but the cursor still carries the column names, so this reads a
	 * table's columns without fetching data.
	 */
	public String[] getTableColumns(String tableName) {
		ensureOpen();
		String sql = "select * from " + tableName + " LIMIT 0";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			String[] columns = cursor.getColumnNames();
			cursor.close();
			return columns;
		}
		return null;
	}
	
	public FunctionFile queryFunctionFile(String appName, String recordId) {
		this.ensureOpen();
		// With select *, the indexes below rely on the table's column order. Only the first
		// matching row is used.
		Cursor cursor = this.database.rawQuery("select * from files_func_info where appName=? and appRecordId=?", new String[]{appName, recordId});
		
		if (cursor.moveToFirst()) {
			FunctionFile func = new FunctionFile();
			func.setUuid(cursor.getString(0));
			func.setAppName(cursor.getString(1));
			func.setInfoUuid(cursor.getString(2));
			func.setFilePaths(cursor.getString(3));
			func.setRemindTime(cursor.getString(4));
			
			// Columns 5 to 7 are read inside try blocks, so a failure is logged and the fields
			// read before it are kept. A failure on column 5 also skips column 6.
			try {
				func.setRemindType(cursor.getString(5));
				func.setLunar(cursor.getInt(6) == 1 ? true : false);
			}catch (Exception e) {
				Log.e("Minfo.Log", "setRemindType setLunar ex," + e.getMessage());
			}
			try {
				func.setLocation(cursor.getString(7));
			}catch (Exception e) {
				Log.e("Minfo.Log", "setLocation ex," + e.getMessage());
			}
			
			cursor.close();
			return func;
		}
		cursor.close();
		return null;
	}
	
	public List<Domain> queryTableRecords(String tableName){
		List<Domain> list = new ArrayList<Domain>();
		ensureOpen();
		String sql = "select * from " + tableName;
		Cursor cursor = database.rawQuery(sql, null);
		while(cursor.moveToNext()) {
			InfoDTO item = new InfoDTO();
			item.setUuid(cursor.getString(0));
			// Column 1 must hold a numeric string; a null or non-numeric value throws
			// NumberFormatException, which is not caught here.
			item.setTimeStanp(Long.parseLong(cursor.getString(1)));
			JSONObject jsonObj = new JSONObject();
			// Every column from index 2 on is stored as a string under its column name. With five
			// columns, indexes 2, 3 and 4 become three JSON entries.
			for (int i = 2; i < cursor.getColumnCount(); i++) {
				try {
					jsonObj.put(cursor.getColumnName(i), cursor.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			item.setJsonInfo(jsonObj);
			// The table name acts as the app name, so file records are matched by table and record
			// uuid.
			FunctionFile funcFile = queryFunctionFile(tableName, item.getUuid());
			item.setFunctionFile(funcFile);
			list.add(item);
		}
		
		cursor.close();
		return list;
	}
	
	public void ensureOpen() {
		// Reopens when the field fails isObjNotNull or the database has been closed; otherwise the
		// open handle is reused.
		if (!StringUtils.isObjNotNull(database) || !database.isOpen()) {
			database = helper.getWritableDatabase();
		} 
	}
}
