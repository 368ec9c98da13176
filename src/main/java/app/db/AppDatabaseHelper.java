/*
 * Creates and migrates the app's SQLite database through the SQLiteOpenHelper lifecycle. On first
 * creation onCreate builds four tables and seeds template_apps_info from the template.xml asset.
 * On a schema version bump, onUpgrade applies the column additions that came after the stored
 * version, one after another. The column helpers add exactly the columns that onCreate already
 * includes, so fresh and upgraded databases end up with the same schema.
 */
package app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.domain.AppInfo;

import app.support.DebugLog;
import app.support.TemplateParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema for apps_info; appName is unique, so a second insert with the same name fails the
     * constraint.
     */
    private static String createAppsTableSql = "create table apps_info(" + "_uuid char not null, "
            + "appName char not null unique, " + "appDescription char, " + "properties text not null, "
            + "iconPath char, " + "accessChecked integer not null" + ")";

    private Context context;

    /**
     * Package-private entry point that uses the default database file name.
     */
    AppDatabaseHelper(Context context) {
        this(context, "infos_database.db");
    }

    protected AppDatabaseHelper(Context context, String name) {
        // Schema version 7 is passed with no cursor factory; opening a file stored at a lower
        // version triggers onUpgrade with that version as oldVersion.
        super(context, name, null, 7);
        this.context = context;
    }

    /**
     * Runs inside onCreate on the database being created. Any parse or insert failure is logged
     * and not rethrown, so creation still completes, possibly with only some template rows
     * inserted.
     */
    private void loadTemplate(SQLiteDatabase db) {
        InputStream is = null;
        try {
            is = context.getAssets().open("template.xml");
            TemplateParser templateParser = new TemplateParser();
            List<AppInfo> list = templateParser.parse(is);
            // Guards against a null or empty parse result before the loop.
            if (StringUtils.hasChildren(list)) {
                for (AppInfo ai : list) {
                    // Bound parameters keep template values out of the SQL text; accessChecked is
                    // absent because template_apps_info has no such column.
                    db.execSQL("insert into template_apps_info(_uuid, appName, appDescription, properties, iconPath) values (?, ?, ?, ?, ?)",
                            new Object[]{ai.getUuid(), ai.getAppName(),
                            ai.getAppDes(), ai.getPropertyJsonArray(), ai.getIconPath()});
                }
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "db initTemplate e1= ", e);
        } finally {
            // Closes the asset stream whether parsing succeeded or threw.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e("Minfo.Log", "db initTemplate e2= ", e);
            }
        }
    }

    private void addLunarColumn(SQLiteDatabase db) {
        db.execSQL("alter table files_func_info add isLunar int(1) default 0");
    }

    private void addThirdPartyColumns(SQLiteDatabase db) {
        db.execSQL("alter table user_info_table add third_type char");
        db.execSQL("alter table user_info_table add is_third int(1) default 0");
    }

    private void addSecurityColumns(SQLiteDatabase db) {
        db.execSQL("alter table user_info_table add sec_question char");
        db.execSQL("alter table user_info_table add sec_answer char");
        db.execSQL("alter table user_info_table add has_update_higher_400 int(1) default 0");
    }

    private void addLocationColumn(SQLiteDatabase db) {
        db.execSQL("alter table files_func_info add location char default ''");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createAppsTableSql);
            db.execSQL("create table template_apps_info(_uuid char not null, appName char not null unique, appDescription char, properties text not null, iconPath char)");
            // Already includes third_type, is_third, the security columns and
            // has_update_higher_400, so a fresh install needs none of the ALTER steps.
            db.execSQL("create table user_info_table (_uuid char not null, username text not null, password text not null, login_time timestamp not null, online integer not null, token char, email char, third_type char, is_third int(1) default 0,sec_question char,sec_answer char,has_update_higher_400 int(1) default 0);");
            // Already includes isLunar and location, matching what addLunarColumn and
            // addLocationColumn add during upgrades.
            db.execSQL("create table files_func_info(_uuid char not null, appName char not null, appRecordId char not null, filePaths char, remindTime char, remindType char, isLunar int(1) default 0, location char default '')");
            loadTemplate(db);
        } catch (SQLException se) {
            // A failing statement stops the remaining creates and the template load, and the error
            // is only logged.
            Log.e("Minfo.Log", "db create se= ", se);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
        // No case ends in break before default, so each entry point runs its own step and every
        // later one. For example, oldVersion 4 adds the third-party columns, then the security
        // columns, then location. oldVersion 6 adds only location, and versions outside 3 to 6
        // change nothing.
        switch (oldVersion) {
            case 3:
                addLunarColumn(db);
                // fall through to the next case
            case 4:
                addThirdPartyColumns(db);
                //fall through to the next case
            case 5:
                addSecurityColumns(db);
            case 6:
                addLocationColumn(db);
            default:
                break;
        }
    }
}
