/*
 * A ContextWrapper that sends database file lookups to the single path in
 * InfoConstants.customStoragePath. Every name maps to that same file, and both
 * openOrCreateDatabase overrides open it through getDatabasePath.
 */
package com.velvador.minfo.dbext;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.velvador.minfo.common.InfoConstants;

import java.io.File;

/**
 * 外部存储位置
 */
public class ExtDatabaseContext extends ContextWrapper {

	public ExtDatabaseContext(Context base) {

		super(base);

	}

	@Override
	public File getDatabasePath(String name) {
		return new File(InfoConstants.customStoragePath);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// Mode, factory and error handler are ignored; the file at the custom path is opened or
		// created directly.
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

}
