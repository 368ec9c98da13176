/*
 * Wraps a Context so that databases opened through it live as files under
 * InfoConstants.SD_ROOT_PATH in /.mInfos/.db, not in the app's default database directory. Both
 * openOrCreateDatabase overloads go through getDatabasePath and ignore the mode, the cursor
 * factory and the error handler.
 */
package com.velvador.minfo.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import com.velvador.minfo.common.InfoConstants;

import java.io.File;
import java.io.IOException;

public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		String dbDir = InfoConstants.SD_ROOT_PATH + "/.mInfos/.db";
		File fileDir = new File(dbDir);
		// Creates the directory tree on first use; a mkdirs failure is only logged, and the path
		// is still returned.
		if (!fileDir.exists()) {
			boolean mkdirs = fileDir.mkdirs();
			Log.d("Minfo.Log", "create db result=" + mkdirs);
		}
		dbDir += "/" + name;
		File dbFile = new File(dbDir);
		Log.d("Minfo.Log", "dbFile=" + dbFile.getName());
		boolean isSuc = false;
		// Creates an empty file if none exists, and SQLite opens an empty file as a new database.
		if (!dbFile.exists()) {
			try {
				isSuc = dbFile.createNewFile();
				Log.d("Minfo.Log", "dbFile= create");
			} catch (IOException e) {
				Log.e("Minfo.Log", "IOException e=", e);
			}
		} else{
			isSuc = true;
		}
		Log.d("Minfo.Log", "dbFile=" + dbFile);
		return dbFile;
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			CursorFactory factory, DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			CursorFactory factory) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

}
