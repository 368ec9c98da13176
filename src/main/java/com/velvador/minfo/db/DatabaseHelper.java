/*
 * Creates and migrates the SQLite database with tables for apps, template apps, users and file
 * functions. On first open, onCreate runs the four create statements and then fills the template
 * table from the template.xml asset through TemplateParser. When the stored version is older,
 * onUpgrade runs in order each step from that version up to the current one. The create statements
 * already hold every column the upgrade steps add, so new installs need no steps.
 */
package com.velvador.minfo.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.common.AppInfoPaser;
import app.support.TemplateParser;
import app.support.DebugLog;
import com.velvador.minfo.domain.AppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String KEY_ROWUUID = "_uuid";
    public static final String USER_TABLE = "user_info_table";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String LOGIN_TIME = "login_time";
    public static final String ONLINE = "online";
    public static final String USER_TOKEN = "token";
    public static final String USER_EMAIL = "email";
    public static final String THIRD_TYPE = "third_type";
    public static final String IS_THIRD = "is_third";
    public static final String SEC_QUESTION = "sec_question";
    public static final String SEC_ANSWER = "sec_answer";
    public static final String HIGH_400 = "has_update_higher_400";

    public static final String FILES_FUNCTIONS = "files_func_info";

    public static final String APPS_INFO = "apps_info";
    public static final String TEMPLATE_APPS_INFO = "template_apps_info";
    public static final String DATABASE_NAME = "infos_database.db";
    /**
     * A new table already has every column that updateDbVersion4 and updateDbVersion5 add to older
     * databases.
     */
    private static final String CREATE_USER_TABLE = "create table " + USER_TABLE
            + " (" + KEY_ROWUUID + " char not null, " + USERNAME + " text not null, "
            + PASSWORD + " text not null, " + LOGIN_TIME
            + " timestamp not null, " + ONLINE + " integer not null, "
            + USER_TOKEN + " char, " + USER_EMAIL + " char, " + THIRD_TYPE + " char, " 
            + IS_THIRD + " int(1) default 0,"
            + SEC_QUESTION + " char,"
            + SEC_ANSWER + " char," 
            + HIGH_400 + " int(1) default 0);";

    /**
     * isLunar and location are also added to older databases by updateDbVersion3 and
     * updateDbVersion6.
     */
    private static final String FILES_FUNCTIONS_TABLE = "create table "
            + FILES_FUNCTIONS + "(" + KEY_ROWUUID + " char not null, "
            + "appName char not null, " + "appRecordId char not null, "
            + "filePaths char, " + "remindTime char, " + "remindType char, "
            + "isLunar int(1) default 0, " + "location char default '')";

    /**
     * Same columns as apps_info except accessChecked; appName is unique, so inserting a second
     * template with the same name fails.
     */
    private static final String CREATE_TEMPLATE_APPS_INFO = "create table "
            + TEMPLATE_APPS_INFO + "(" + KEY_ROWUUID + " char not null, "
            + "appName char not null unique, " + "appDescription char, "
            + "properties text not null, " + "iconPath char)";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each raise
     * needs a matching step there and the same column in the create statement.
     */
    private static final int DATABASE_VERSION = 7;
    private static String CREATE_APPS_TABLE = "create table " + APPS_INFO + "("
            + KEY_ROWUUID + " char not null, " + "appName char not null unique, "
            + "appDescription char, " + "properties text not null, "
            + "iconPath char, " + "accessChecked integer not null" + ")";
    private Context mContext;

    /**
     * Package-private, so only classes in the db package create it; the null factory gives the
     * default cursor, and the context is kept for reading the asset in initTemplate.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The tables are created first and initTemplate runs last, since it inserts into the
        // template table; an SQLException stops the remaining statements and is only logged, so
        // onCreate still returns normally.
        try {
            db.execSQL(CREATE_APPS_TABLE);
            db.execSQL(CREATE_TEMPLATE_APPS_INFO);
            db.execSQL(CREATE_USER_TABLE);

            db.execSQL(FILES_FUNCTIONS_TABLE);

            initTemplate(db);
        } catch (SQLException se) {
            Log.e("Minfo.Log", "db create se= ", se);
        }
    }

    /**
     * Each parsed AppInfo becomes one row, bound as uuid, name, description, property JSON and
     * icon path. Any exception, a unique-name conflict included, ends the inserts at that point
     * and is only logged; the finally block closes the asset stream whether or not parsing
     * succeeded.
     */
    private void initTemplate(SQLiteDatabase db) {
        InputStream is = null;
        try {
            is = mContext.getAssets().open("template.xml");
            final AppInfoPaser parser = new TemplateParser();
            final List<AppInfo> appInfos = parser.parse(is);

            final String sql = "insert into " + TEMPLATE_APPS_INFO
                    + "(_uuid, appName, appDescription, properties, iconPath) "
                    + "values (?, ?, ?, ?, ?)";
            if (StringUtils.hasChildren(appInfos)) {
                for (AppInfo info : appInfos) {
                    final Object[] bindArgs = { info.getUuid(),
                            info.getAppName(), info.getAppDes(),
                            info.getPropertyJsonArray(), info.getIconPath() };
                    db.execSQL(sql, bindArgs);
                }

            }

        } catch (Exception e) {
            Log.e("Minfo.Log", "db initTemplate e1= ", e);
        } finally{
            if(is!=null)
              try {
                is.close();
            } catch (IOException e) {
                Log.e("Minfo.Log", "db initTemplate e2= ", e);
            }
        }

    }

    /**
     * Each updateDbVersionN moves the schema from version N to N + 1, and each branch runs the
     * steps from the stored version through 6 in order, since SQLite rejects adding a column that
     * already exists. A version 4 database, for example, gains third_type and is_third, then the
     * security and HIGH_400 columns, then location. A stored version below 3 matches no branch and
     * gains no columns; unlike onCreate, nothing here catches a failed statement.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("DatabaseHelper", "Upgrading database from version "
                + oldVersion + " to " + newVersion);
        
        if (oldVersion == 3) {
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);
        }
        else if (oldVersion == 4) {
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);
        }
        else if (oldVersion == 5) {
            updateDbVersion5(db);
            updateDbVersion6(db);
        }
        else if (oldVersion == 6) {
            updateDbVersion6(db);
        }
    }

    /**
     * Adds isLunar to the file functions table.
     */
    private void updateDbVersion3(SQLiteDatabase db) {
        String lunarSpt = "alter table " + FILES_FUNCTIONS + " add "
                + "isLunar int(1) default 0";
        db.execSQL(lunarSpt);
    }

    /**
     * Adds the two third-party account columns; both allow existing rows, one being nullable and
     * one defaulting to 0.
     */
    private void updateDbVersion4(SQLiteDatabase db) {
        
        String type3d = "alter table " + USER_TABLE + " add "
        + "third_type char";
        db.execSQL(type3d);
        
        String is3dAccount = "alter table " + USER_TABLE + " add "
        + "is_third int(1) default 0";
        db.execSQL(is3dAccount);
    }
    
    /**
     * Adds the security question, the answer and the HIGH_400 flag, which is 0 on existing rows.
     */
    private void updateDbVersion5(SQLiteDatabase db) {
        
        String secQuestion = "alter table " + USER_TABLE + " add "
        + "sec_question char";
        db.execSQL(secQuestion);
        
        String secAnswer = "alter table " + USER_TABLE + " add "
        + "sec_answer char";
        db.execSQL(secAnswer);
        
        String isHigher400= "alter table " + USER_TABLE + " add "
        + HIGH_400 + " int(1) default 0";
        db.execSQL(isHigher400);
    }
    
    /**
     * Adds location with the same default as in FILES_FUNCTIONS_TABLE.
     */
    private void updateDbVersion6(SQLiteDatabase db) {
        
        String location = "alter table " + FILES_FUNCTIONS + " add "
        + "location char default ''";
        db.execSQL(location);
    }

}
