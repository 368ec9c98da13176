package infodb;

import android.content.Context;

import app.db.AppDatabaseHelper;

/** Opens a backup's database file under its own name, with the app database's schema. */
public class InfoDbHelper extends AppDatabaseHelper {

	public InfoDbHelper(Context context, String dbName) {
		super(context, dbName);
	}
}
