/*
 * Wraps one shared SQLite database behind a lazily built singleton. The database holds a single
 * local account in user_info_table, a registry of user-defined apps in apps_info with one table
 * per app named after it, attachments and reminders per record in files_func_info, and templates
 * in template_apps_info. The constructor opens a writable handle, and most public methods call
 * open() first, so work after close() gets a fresh handle. App tables are addressed by
 * concatenating the app name into SQL. Read methods treat column 0 as the record uuid and column 1
 * as a numeric timestamp, and decrypt the later columns into a JSONObject keyed by column name.
 */
package com.velvador.minfo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoHelper;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.dto.UserDTO;
import com.velvador.minfo.dto.UserStateEnum;
import com.velvador.minfo.utils.EnDecryptUtils;
import com.velvador.minfo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * db manager
 */
public class DatabaseManager {

    // only internal use
    private DatabaseHelper mDbHelper;

    /**
     * Writable handle used by every query. open() replaces it only when it is null or closed, so
     * methods that do not call open() rely on an earlier call having left it open.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Built at most once, because getInstance is synchronized and checks it for null before
     * constructing.
     */
    private static DatabaseManager dbManager;

    private final String TAG = "Minfo.Log";

    /**
     * Private, so instances come only from getInstance. It opens the database at once so mDatabase
     * is set before the first query.
     */
    private DatabaseManager() {
        mDbHelper = new DatabaseHelper(new DatabaseContext(InfoApplication.getDefaultContext()));
        open();
    }

    public static synchronized DatabaseManager getInstance () {
        if (dbManager == null) {
            dbManager = new DatabaseManager();
        }
        return dbManager;
    }

    /**
     * open db
     */
    public void open() {
        try {
            // An existing open handle is reused. A new one is fetched after close(), including the
            // close()/open() pairs that end the schema-changing methods.
            if (!StringUtils.isObjNotNull(mDatabase) || !mDatabase.isOpen()) {
                mDatabase = mDbHelper.getWritableDatabase();
            }

        } catch (Exception e) {
            // Failures are not rethrown. They are logged and shown as a warning dialog, and
            // mDatabase keeps whatever value it had.
            Log.e(TAG, "db open ex,", e);
            InfoHelper.showSimpleDialog(InfoApplication.getDefaultContext(),
                    InfoApplication.getDefaultContext().getString(R.string.warn),
                    InfoApplication.getDefaultContext().getString(R.string.db_read_error));
        }
    }

    /**
     * close db
     */
    public void close() {
        // Delegates to the helper. open() later detects the closed handle through isOpen() and
        // fetches a new one.
        mDbHelper.close();
    }

    /**
     * register
     */
    public UserStateEnum createUser(LoginDomain user) {
        // Stays null when insert reports -1 or a row id not above zero, so callers must treat null
        // as a failed registration.
        UserStateEnum userState = null;
        open();
        // Inserts only into an empty table, so this path never adds a second account. If a row
        // exists, its username is copied into the caller's object so the caller sees the stored
        // account.
        LoginDomain userInfo = fetchUser();
        if (!StringUtils.isObjNotNull(userInfo)) {
            // Fields unknown at registration get empty or zero defaults. has_update_higher_400
            // starts at 1, so hasHigher400 reports true for an account created here.
            ContentValues initialValues = new ContentValues();
            initialValues.put("_uuid", user.getUuid());
            initialValues.put("username", user.getUserName());
            initialValues.put("password", user.getPassword());
            initialValues.put("online", user.isOnLine() ? 1 : 0);
            // Epoch milliseconds; generateLoginDomain reads this back at column 3 as a Date.
            initialValues.put("login_time", System.currentTimeMillis());
            initialValues.put("token", "");
            initialValues.put("email", "");
            initialValues.put("third_type", "");
            initialValues.put("is_third", 0);
            initialValues.put("has_update_higher_400", 1);
            initialValues.put("sec_answer", "");
            initialValues.put("sec_question", "");
            if (mDatabase.insert("user_info_table", null, initialValues) > 0) {
                userState = UserStateEnum.CREATE_SUCCESS;
            }
        } else {
            userState = UserStateEnum.EXISTED;
            user.setUserName(userInfo.getUserName());
        }
        return userState;
    }

    /**
     * login
     */
    public UserStateEnum loginCheck(String userName, String password) {
        // The password must equal the stored value exactly. On a match the account is also
        // published to InfoApplication as the current user.
        open();
        LoginDomain user = fetchUserByUserName(userName);
        UserStateEnum userState = null;
        if (user == null) {
            userState = UserStateEnum.USER_NOT_EXIST;
        } else if (user.getPassword().equals(password)) {
            userState = UserStateEnum.LOGIN_SUCCESS;
            InfoApplication.setUserDomain(user);
        } else {
            userState = UserStateEnum.USERNAME_PASSWORD_ERROR;
        }
        return userState;
    }

    /**
     * auto login
     */
    public UserStateEnum loginCheck(String password) {
        open();
        // Checks the first stored row whatever its name, so it needs only the password.
        LoginDomain user = fetchUser();
        UserStateEnum userState = null;
        if (user == null) {
            userState = UserStateEnum.USER_NOT_EXIST;
        } else if (user.getPassword().equals(password)) {
            userState = UserStateEnum.LOGIN_SUCCESS;
            InfoApplication.setUserDomain(user);
        } else {
            userState = UserStateEnum.USERNAME_PASSWORD_ERROR;
        }
        return userState;
    }

    /**
     * fetch user by username or email
     */
    public LoginDomain fetchUserByUserName(String userName) throws SQLException {
        LoginDomain user = null;
        Log.d(TAG, "userName = " + userName + "　" + InfoApplication.getIMEI());
        // The same value is bound to both placeholders, so a match on either username or email
        // finds the row. If several rows match, only the first is returned.
        Cursor cursor = mDatabase.rawQuery("select * from user_info_table where username=? or email=?",
                new String[]{userName, userName});
        // Both getCount() > 0 and moveToFirst() guard an empty result, which leaves user null.
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0 && cursor.moveToFirst()) {
            user = generateLoginDomain(cursor);
        }
        cursor.close();
        return user;
    }

    /**
     * fetch user
     */
    public LoginDomain fetchUser() throws SQLException {
        LoginDomain user = null;
        // With no WHERE clause this returns the first row SQLite yields, or null when the table is
        // empty.
        Cursor cursor = mDatabase.rawQuery("select * from user_info_table", null);
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0 && cursor.moveToFirst()) {
            user = generateLoginDomain(cursor);
        }
        cursor.close();
        return user;
    }


    /**
     * delete all user
     */
    public void deleteAllUser() throws SQLException {
        // After this, fetchUser returns null and createUser will insert a fresh account.
        mDatabase.execSQL("delete from user_info_table");
    }

    /**
     * modify email
     */
    public void updateEmail(String newEmail) throws SQLException {
        // With no WHERE clause, every row in the account table gets the new email.
        mDatabase.execSQL("update user_info_table set email=?", new String[] {newEmail});
    }

    public void updatePassword(String password) {
        // Changes the password on every account row. The two-argument overload limits the change
        // to one username.
        mDatabase.execSQL("update user_info_table set password=?", new String[]{password});
    }

    public void updatePassword(String username, String password) {
        // Matches on username only, not email, unlike fetchUserByUserName.
        mDatabase.execSQL("update user_info_table set password=? where username=?", new String[]{password, username});
    }

    /**
     * whether exist user
     */
    public LoginDomain isPhoneRegister() {
        // Yields the first account row or null, the same result fetchUser gives.
        LoginDomain user = null;
        Cursor cursor = mDatabase.rawQuery("select * from user_info_table", null);
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                user = generateLoginDomain(cursor);
            }
            cursor.close();
        }
        return  user;
    }

    /**
     * Maps columns by position, so the select * column order of user_info_table must not change.
     * Indexes 0 to 2 go to the constructor, 3 is the login time in ms, 4 the online flag, 5 the
     * token, 6 the email, 7 the third-party type, 8 the third-party flag, 9 the question, 10 the
     * answer and 11 the upgrade flag.
     */
    private LoginDomain generateLoginDomain(Cursor cursor) {
        LoginDomain user = new LoginDomain(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        user.setLoginTime(new Date(cursor.getLong(3)));
        // online
        user.setOnLine((cursor.getInt(4) == 1));
        // Token and email are kept in a nested UserDTO, not on LoginDomain itself.
        UserDTO userDto = new UserDTO();
        userDto.setLonginToken(cursor.getString(5));
        userDto.setEmail(cursor.getString(6));
        user.setUserDTO(userDto);
        // 3rd type
        user.setThirdTypeEnumStr(cursor.getString(7));
        // is 3rd party user
        user.setIs3rd((cursor.getInt(8) == 1));
        user.setHigher400((cursor.getInt(11) == 1));
        user.setSecAnswer(cursor.getString(10));
        user.setSecQst(cursor.getString(9));
        return user;
    }

    /**********************Information*****BEGIN****************************************/

    /**
     * create
     */
    public void createAppInfo(AppInfo appInfo) {
        // Stores accessChecked as 1 or 0. The registry row is written first, then the statement
        // from appInfo.toCreateSql() runs; modifyAppInfoTable relies on this pair to register and
        // build the replacement table.
        mDatabase.execSQL("insert into apps_info(_uuid, appName, appDescription, properties, iconPath, accessChecked) values (?, ?, ?, ?, ?, ?)",
                new Object[]{appInfo.getUuid(), appInfo.getAppName(), appInfo.getAppDes(),
                        appInfo.getPropertyJsonArray(), appInfo.getIconPath(), appInfo.isAccessChecked() ? 1 : 0});
        mDatabase.execSQL(appInfo.toCreateSql());
    }

    /**
     * update
     */
    public void updateAppInfo(AppInfo appInfo) {
        // Stores getJsonString() as properties, while createAppInfo and updateAppColumnInfo store
        // getPropertyJsonArray(). accessChecked is left as it is here.
        mDatabase.execSQL("update apps_info set appName=?, appDescription=?, properties=?, iconPath=? where _uuid=?",
                new Object[]{appInfo.getAppName(), appInfo.getAppDes(),
                appInfo.getJsonString(), appInfo.getIconPath(), appInfo.getUuid()});
    }

    /**
     * update
     */
    public void updateAppColumnInfo(AppInfo appInfo) {
        Log.d(TAG, "updateAppColumnInfo=" + appInfo.getPropertyJsonArray());
        // Only the stored property definitions change. addColumn4AppInfoTable calls this right
        // after its ALTER TABLE so the registry lists the new column.
        mDatabase.execSQL("update apps_info set properties=? where _uuid=?",
                new Object[]{appInfo.getPropertyJsonArray(), appInfo.getUuid()});
    }

    /**
     *  app check
     */
    public void updateAppAccessChecked(AppInfo appInfo) {
        // Stored as 1 or 0, the form the fetch methods turn back into a boolean with == 1.
        mDatabase.execSQL("update apps_info set accessChecked=? where _uuid=?", new Object[]{appInfo.isAccessChecked()?1:0, appInfo.getUuid()});
    }

    public void updateAppProperties(String uuid, String propertyStr) {
        // Writes the properties text exactly as given, whereas the AppInfo-based updates take it
        // from the object's getters.
        mDatabase.execSQL("update apps_info set properties=? where _uuid=?", new Object[]{propertyStr, uuid});
    }

    public List<Domain> fetchAllApp() {
        // Yields an empty list, never null, when no app is registered.
        List<Domain> domains = new ArrayList<Domain>();
        open();
        // An explicit column list keeps indexes 0 to 5 fixed whatever the table layout.
        Cursor cursor = mDatabase.rawQuery("select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info", new String[]{});
        AppInfo domain;
        while (cursor.moveToNext()) {
            domain = new AppInfo();
            domain.setUuid(cursor.getString(0));
            domain.setAppName(cursor.getString(1));
            domain.setAppDes(cursor.getString(2));
            domain.setJsonString(cursor.getString(3));
            domain.setIconPath(cursor.getString(4));
            domain.setAccessChecked(cursor.getInt(5) == 1);
            domains.add(domain);
        }
        cursor.close();
        return domains;
    }

    /**
     * fetch by uuid
     */
    public AppInfo fetchAppByUuid(String uuid) {
        open();
        Cursor cursor = mDatabase.rawQuery("select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info where _uuid=?", new String[]{uuid});
        // Created before the lookup, so a missing uuid yields a non-null AppInfo with unset
        // fields. fetchAppByName yields null instead.
        AppInfo domain = new AppInfo();
        if (cursor != null && cursor.moveToFirst()) {
            domain.setUuid(cursor.getString(0));
            domain.setAppName(cursor.getString(1));
            domain.setAppDes(cursor.getString(2));
            domain.setJsonString(cursor.getString(3));
            domain.setIconPath(cursor.getString(4));
            domain.setAccessChecked(cursor.getInt(5) == 1);
        }
        cursor.close();
        return domain;
    }

    /**
     * fetch information
     */
    public AppInfo fetchAppByName(String appName) {
        open();
        Cursor cursor = mDatabase.rawQuery("select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info where appName=?", new String[]{appName});
        // Stays null when no app has that name. If names repeat, only the first row is used.
        AppInfo domain = null;
        if (cursor != null && cursor.moveToFirst()) {
            domain = new AppInfo();
            domain.setUuid(cursor.getString(0));
            domain.setAppName(cursor.getString(1));
            domain.setAppDes(cursor.getString(2));
            domain.setJsonString(cursor.getString(3));
            domain.setIconPath(cursor.getString(4));
            domain.setAccessChecked(cursor.getInt(5) == 1);
        }
        return domain;
    }

    /**
     * delete
     */
    public void deleteAppInfo(String uuid) {
        // Removes only the registry row. The table named after the app remains until deleteTable
        // or deleteAllInfoTable drops it.
        mDatabase.delete("apps_info", "_uuid=?", new String[]{String.valueOf(uuid)});
    }

    public void deleteTable(String tableName) {
        // IF EXISTS makes a missing table a no-op instead of an error.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Reads the registry first, then for each app deletes its registry row and drops the table
     * with its name. files_func_info and template rows are left untouched. The cast holds because
     * fetchAllApp fills its list only with AppInfo objects.
     */
    public void deleteAllInfoTable() {
        // db drop table
        List<Domain> appInfos = fetchAllApp();
        for (Domain domain : appInfos) {
            // delete app table
            deleteAppInfo(domain.getUuid());
            mDatabase.execSQL("DROP TABLE IF EXISTS " + ((AppInfo) domain).getAppName());
        }
    }

    /**
     * fetch by appName
     */
    public List<Domain> fetchInfosByAppName(String appName) {
        open();
        // Returns every record of the app table, each decrypted and joined with its attachment by
        // generateDomains.
        Cursor cursor = mDatabase.rawQuery("select * from " + appName, null);
        return generateDomains(appName, cursor);
    }

    /**
     * Turns each row into an InfoDTO: column 0 is the uuid, column 1 the timestamp parsed as a
     * long, and each column from index 2 goes into the JSON under its column name. Each row also
     * runs one fetchFFiles query, so n rows cost n extra queries.
     */
    private List<Domain> generateDomains(String appName, Cursor cursor) {
        List<Domain> domains = new ArrayList<Domain>();
        InfoDTO infoDTO;
        while (cursor.moveToNext()) {
            infoDTO = new InfoDTO();
            infoDTO.setUuid(cursor.getString(0));
            // A null or non-numeric timestamp makes Long.parseLong throw NumberFormatException,
            // which ends the whole read.
            infoDTO.setTimeStanp(Long.parseLong(cursor.getString(1)));
            JSONObject jsonInfo = new JSONObject();
            for (int i = 2; i < cursor.getColumnCount(); i++) {
                try {
                    String tmp = cursor.getString(i);
                    // Blank cells skip decryption and go in as read. A null cell leaves its key
                    // absent, because JSONObject.put with a null value removes the mapping.
                    if (StringUtils.hasText(tmp)) {
                        jsonInfo.put(cursor.getColumnName(i), EnDecryptUtils.get3DESDecrypt(tmp, InfoApplication.TESTUSER_XYZ_ABC));
                    } else {
                        jsonInfo.put(cursor.getColumnName(i), tmp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            infoDTO.setJsonInfo(jsonInfo);
            // Looks the attachment up by app name and record uuid; it is null when the record has
            // none.
            FunctionFile functionFile = fetchFFiles(appName, infoDTO.getUuid());
            infoDTO.setFunctionFile(functionFile);
            domains.add(infoDTO);
        }
        cursor.close();
        return domains;
    }


    public long fetchCountByAppName(String appName) {
        String sql = "select count(*) from " + appName;
        // A count(*) query yields one row, so the result is 0 only for an empty table or a null
        // cursor.
        Cursor c = mDatabase.rawQuery(sql, null);
        long result = 0l;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(0);
            c.close();
        }
        return result;
    }

    /**
     * fetch by appName 8 page
     */
    public List<Domain> fetchInfosByAppName8Page(String appName, int firstIndex, int maxResult) {
        // Sorts newest first. LIMIT ?,? binds the offset and then the count, so firstIndex 20 with
        // maxResult 10 returns the 21st to 30th newest records.
        String sql = "select * from " + appName + " order by timestanp desc limit ?,?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[] {String.valueOf(firstIndex), String.valueOf(maxResult)});
        return generateDomains(appName, cursor);
    }


    /**
     * fetch by appName and uuid
     */
    public Domain fetchInfosByAppName(String appName, String uuid) {
        open();
        InfoDTO infoDTO = null;
        // Each matching row replaces infoDTO, so if uuids repeat the last row wins, and null is
        // returned when nothing matches. Every column from 2 is decrypted, even an empty one, and
        // no attachment is loaded.
        Cursor cursor = mDatabase.rawQuery("select * from " + appName + " where _uuid=?",
                new String[]{String.valueOf(uuid)});
        while ( cursor.moveToNext()) {
            infoDTO = new InfoDTO();
            infoDTO.setUuid(cursor.getString(0));
            infoDTO.setTimeStanp(Long.parseLong(cursor.getString(1)));
            JSONObject jsonInfo = new JSONObject();
            for (int i = 2; i < cursor.getColumnCount(); i++) {
                try {
                    jsonInfo.put(cursor.getColumnName(i),
                            EnDecryptUtils.get3DESDecrypt(cursor.getString(i), InfoApplication.TESTUSER_XYZ_ABC));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            infoDTO.setJsonInfo(jsonInfo);

        }
        cursor.close();
        return infoDTO;
    }

    /**
     * search record
     */
    public List<Domain> fetchInfosByAppName(String appName, String[] propertyNames, String queryData) {
        open();
        List<Domain> domains = new ArrayList<Domain>();

        // Starting at 1 leaves propertyNames[0], the uuid column, out of the search. Each other
        // name is OR-ed as a LIKE against the same %queryData% pattern. For example, {_uuid,
        // timestanp, title} with "ab" gives "where timestanp like ? or title like ?" with "%ab%"
        // bound twice.
        int index = 1;
        StringBuilder sb = new StringBuilder("select * from " + appName + " where ");
        // propertyNames needs at least two entries. An empty array makes this size negative, and a
        // single entry leaves no condition, so the strip below cuts into the WHERE keyword.
        String[] params = new String[propertyNames.length - index];
        for (; index < propertyNames.length; index++) {
            sb.append(propertyNames[index] + " like ? or ");
            params[index-1] = "%" + queryData + "%";
        }
        // strip the trailing " or "
        String sql = sb.subSequence(0, sb.length() - 4).toString();
        Cursor cursor = mDatabase.rawQuery(sql, params);
        InfoDTO infoDTO;
        while ( cursor.moveToNext()) {
            infoDTO = new InfoDTO();
            infoDTO.setUuid(cursor.getString(0));
            infoDTO.setTimeStanp(Long.parseLong(cursor.getString(1)));
            JSONObject jsonInfo = new JSONObject();
            // Starts the JSON at column 1, so the timestamp cell also passes through decryption.
            // generateDomains starts at 2. No attachment is loaded here.
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                try {
                    jsonInfo.put(cursor.getColumnName(i), EnDecryptUtils.get3DESDecrypt(cursor.getString(i), InfoApplication.TESTUSER_XYZ_ABC));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            infoDTO.setJsonInfo(jsonInfo);
            domains.add(infoDTO);
        }
        cursor.close();
        return domains;
    }

    /**
     * search by date
     */
    public List<Domain> fetchInfosByAppName8Time(String appName, String timeStanpNameAs, String strDate, String endDate) {
        open();
        List<Domain> domains = new ArrayList<Domain>();

        StringBuilder sb = new StringBuilder("select * from " + appName + " where ");
        // The column name is concatenated into the SQL, while both bounds are bound as strings.
        // BETWEEN is inclusive, so records equal to either bound are returned.
        sb.append(timeStanpNameAs+ " between ? and ?");
        String sql = sb.toString();
        Log.d(TAG, "sql=" + sql);
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{strDate,endDate});
        InfoDTO infoDTO;
        while ( cursor.moveToNext()) {
            Log.d(TAG, "count=" + cursor.getCount());
            infoDTO = new InfoDTO();
            infoDTO.setUuid(cursor.getString(0));
            infoDTO.setTimeStanp(Long.parseLong(cursor.getString(1)));
            JSONObject jsonInfo = new JSONObject();
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                try {
                    jsonInfo.put(cursor.getColumnName(i),
                            EnDecryptUtils.get3DESDecrypt(cursor.getString(i), InfoApplication.TESTUSER_XYZ_ABC));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            infoDTO.setJsonInfo(jsonInfo);
            domains.add(infoDTO);
        }
        cursor.close();
        return domains;
    }

    public String[] fetchColumnNamesByAppName(String appName) {
        open();
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names in schema
        // order.
        Cursor cursor = mDatabase.rawQuery("select * from " + appName + " LIMIT 0",
                null );
        return cursor != null ? cursor.getColumnNames() : null;
    }
    /**
     * Insert
     */
    public void insertInfosByAppName(String appName, String[] propertyNames, String[] properties) {
        open();
        int index = 0;
        // Builds "insert into app(a,b) values(?,?)" with one placeholder per name, so properties
        // must match propertyNames in length and order. Values are stored as given; the read
        // methods decrypt non-empty cells, so callers must store text that decrypts.
        StringBuilder front = new StringBuilder("insert into " + appName + "(");
        StringBuilder end = new StringBuilder(" values(");
        for (; index < propertyNames.length; index++) {
            front.append(propertyNames[index] + ",");
            end.append("?,");
        }
        // Cuts the trailing comma from both builders before closing each parenthesis.
        String insert = front.subSequence(0, front.length() - 1) + ")" +
                end.subSequence(0, end.length() - 1)+ ")";
        mDatabase.execSQL(insert, properties);
    }

    /**
     * update
     * @param propertyNames  _uuid 0 ;  timestanp 1 (not updated)
     */
    public void updateInfosByAppName(String appName, String[] propertyNames, String[] properties) {
        open();
        // Starting at 2 means _uuid and timestanp are never set. properties must hold the values
        // for names 2 to n-1 in order, then the uuid for the WHERE. For example, {_uuid,
        // timestanp, a, b} gives "update app set a=?,b=? where _uuid=?" and needs three values.
        int index = 2;
        StringBuilder sb=new StringBuilder("update " + appName + " set ");
        for (; index < propertyNames.length; index++) {
            sb.append(propertyNames[index] + "=?,");
        }
        String sql = sb.subSequence(0, sb.length() - 1) + " where _uuid=?";
        mDatabase.execSQL(sql, properties);
    }

    /**
     * delete
     */
    public void deleteInfosByAppName(String appName, String uuid) {
        // Removes only the record row; any files_func_info entry for it remains.
        StringBuilder sb = new StringBuilder("delete from " + appName + " where _uuid=?");
        mDatabase.execSQL(sb.toString(), new String[]{String.valueOf(uuid)});
    }

    /**
     * fetch order ……
     */
    public List<Domain> fetchInfosByAppNameOrder(String appName, String oder) {
        List<Domain> domains = new ArrayList<Domain>();
        open();
        // Sorts ascending by the column name given. Column 0 becomes the uuid and columns from 1
        // are decrypted into the JSON; the DTO's timestamp is not set.
        Cursor cursor = mDatabase.rawQuery("select * from " + appName + " order by " + oder + " asc", null);
        InfoDTO infoDTO;
        while ( cursor.moveToNext()) {
            infoDTO = new InfoDTO();
            infoDTO.setUuid(cursor.getString(0));
            JSONObject jsonInfo = new JSONObject();
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                try {
                    jsonInfo.put(cursor.getColumnName(i), EnDecryptUtils.get3DESDecrypt(cursor.getString(i), InfoApplication.TESTUSER_XYZ_ABC));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            infoDTO.setJsonInfo(jsonInfo);
            domains.add(infoDTO);
        }
        cursor.close();
        return domains;
    }

    /**
     * Yields the first attachment row for one record of the named app, or null when there is none.
     */
    public FunctionFile fetchFFiles(String appName, String uuid) {
        open();
        Cursor cursor = mDatabase.rawQuery("select * from files_func_info where appName=? and appRecordId=?", new String[]{appName, uuid});
        FunctionFile functionFile = null;
        if (cursor.moveToFirst()) {
            functionFile = getFunctionFile(cursor);
        }
        cursor.close();
        return functionFile;
    }

    public FunctionFile fetchFFiles(String uuid) {
        open();
        // Finds the attachment by its own uuid rather than by app and record.
        Cursor cursor = mDatabase.rawQuery("select * from files_func_info where _uuid=?", new String[]{uuid});
        FunctionFile functionFile = null;
        if (cursor.moveToFirst()) {
            functionFile = getFunctionFile(cursor);
        }
        cursor.close();
        return functionFile;
    }

    /**
     * Maps files_func_info by position: 0 uuid, 1 app name, 2 record id, 3 file paths, 4 remind
     * time, 5 remind type, 6 lunar flag as 1 or 0, 7 location text. initLocationObj is called only
     * after setLocation.
     */
    private FunctionFile getFunctionFile(Cursor cursor) {
        FunctionFile functionFile = new FunctionFile();
        functionFile.setUuid(cursor.getString(0));
        functionFile.setAppName(cursor.getString(1));
        functionFile.setInfoUuid(cursor.getString(2));
        functionFile.setFilePaths(cursor.getString(3));
        functionFile.setRemindTime(cursor.getString(4));
        functionFile.setRemindType(cursor.getString(5));
        functionFile.setLunar(cursor.getInt(6) == 1);
        functionFile.setLocation(cursor.getString(7));
        functionFile.initLocationObj();
        return functionFile;
    }

    public FunctionFile fetchNearestFFiles() {
        FunctionFile functionFile = null;
        open();
        // The cutoff is one minute ahead, formatted to the minute. At 09:30:20 it becomes "…
        // 09:31", so a reminder stored at 09:31 qualifies and one at 09:30 does not. The bound
        // string is compared with remindTime, so stored values need the same zero-padded format
        // for the order to hold.
        String remindTime = TimeUtils.getDateForString(new Date(System.currentTimeMillis() + 1000 * 60),
                "yyyy-MM-dd HH:mm");
        Cursor cursor = mDatabase.rawQuery("select * from files_func_info where remindTime>=? order by remindTime asc limit 1", new String[]{remindTime});
        if (cursor.moveToFirst()) {
            functionFile = getFunctionFile(cursor);
        }
        cursor.close();
        return functionFile;
    }

    public void updateFFiles(FunctionFile functionFile) {
        open();
        // Overwrites every column of the attachment row with this uuid. isLunar is stored as 1 or
        // 0.
        mDatabase.execSQL("update files_func_info set appName=?, appRecordId=?, filePaths=?, remindTime=?, remindType=?, isLunar=?, location=? where  _uuid=?",
                new Object[]{functionFile.getAppName(), functionFile.getInfoUuid(), functionFile.getFilePaths(),
                functionFile.getRemindTime(), functionFile.getRemindType(), functionFile.isLunar() ? 1 : 0, functionFile.getLocation(), functionFile.getUuid()
        });
    }

    public void updateFFiles(String uuid, String filePaths) {
        open();
        mDatabase.execSQL("update files_func_info set filePaths=? where  _uuid=?", new Object[]{filePaths, uuid});
    }

    public void updateOldAppName2New(String oldName, String newName) {
        open();
        // Re-points every attachment of the old app name. modifyAppInfoTable calls this after a
        // rename so that fetchFFiles(appName, uuid) still finds them.
        mDatabase.execSQL("update files_func_info set appName=? where  appName=?", new Object[]{newName, oldName});
    }

    public void insertFFiles(FunctionFile functionFile) {
        // A null argument is ignored rather than inserted.
        if (functionFile != null) {
            open();
            mDatabase.execSQL("insert into files_func_info(_uuid, appName, appRecordId, filePaths, remindTime, remindType, isLunar, location) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{functionFile.getUuid(), functionFile.getAppName(), functionFile.getInfoUuid(), functionFile.getFilePaths(),
                    functionFile.getRemindTime(), functionFile.getRemindType(), functionFile.isLunar() ? 1 : 0, functionFile.getLocation()
            });
        }
    }

    public void createTemplateAppInfo(AppInfo appInfo) {
        // No accessChecked value is written, and unlike createAppInfo no record table is created.
        mDatabase.execSQL("insert into template_apps_info(_uuid, appName, appDescription, properties, iconPath) values (?, ?, ?, ?, ?)",
                new Object[]{appInfo.getUuid(), appInfo.getAppName(), appInfo.getAppDes(),
                        appInfo.getPropertyJsonArray(), appInfo.getIconPath()});
    }

    public List<Domain> fetchAllTemplate() {
        List<Domain> domains = new ArrayList<Domain>();
        open();
        // Uses the same positional mapping as fetchAllApp, but without accessChecked.
        Cursor cursor = mDatabase.rawQuery("select _uuid, appName, appDescription, properties, iconPath from template_apps_info", new String[]{});
        AppInfo domain;
        while (cursor.moveToNext()) {
            domain = new AppInfo();
            domain.setUuid(cursor.getString(0));
            domain.setAppName(cursor.getString(1));
            domain.setAppDes(cursor.getString(2));
            domain.setJsonString(cursor.getString(3));
            domain.setIconPath(cursor.getString(4));
            domains.add(domain);
        }
        return domains;
    }

    public void addColumn4AppInfoTable(AppInfo appInfo, PropertyDomain propertyDomain) {
        /**
         * 修改实际的表，添加列
         * 将更新后的属性更新到appInfo表中
         */
        open();
        // The new column is declared without a type. appInfo must already carry the updated
        // property list, because updateAppColumnInfo stores that list as is. The close()/open()
        // pair afterwards leaves mDatabase holding a new handle.
        mDatabase.execSQL("ALTER TABLE " + appInfo.getAppName() + " ADD COLUMN " + propertyDomain.getPropertyName() + ";");
        updateAppColumnInfo(appInfo);
        close();
        open();
    }

    public void modifyAppInfoTable(AppInfo appInfo) {
        /**
         * 1.rename table
         * 1.1以原表名加当前毫秒数构建临时表名
         * 1.2删除之前保存的Appinfo表记录（实际表名暂时不修改）
         * 2.create table
         * 2.1构建新增表名和字段
         * 2.2把临时表的内容导入新表
         * 2.3删除临时表
         */
        String tmpName = appInfo.getAppName() + new Date().getTime();
        // The temporary name is the old name followed by the current epoch milliseconds; "notes"
        // at 123456789 would become "notes123456789".
        Log.d(TAG, "1.1 Rename old table. tmpName=" + tmpName+" newAppName="+appInfo.getNewAppName());
        mDatabase.execSQL("ALTER TABLE " + appInfo.getAppName() + " RENAME TO " + tmpName + ";");
        Log.d(TAG, "1.2 Delete old table information.");
        //删除从表中信息
        deleteAppInfo(appInfo.getUuid());

        // The copy statement is built from tmpName now but runs only after createAppInfo has
        // registered and created the new table it inserts into.
        String sql = appInfo.createNewOldSql(tmpName);
        Log.d(TAG, "2.1 Create a new table.");
        //创建新表
        AppInfo newTable = appInfo.getNewAppTable();
        // Copies the old accessChecked flag onto the new definition so the rebuilt app keeps it.
        newTable.setAccessChecked(appInfo.isAccessChecked());
        createAppInfo(newTable);
        //把臨時表數據保存到新表
        Log.d(TAG, "2.2 Import old table information.");
        mDatabase.execSQL(sql);
        //删除临时表
        deleteTable(tmpName);

        //如果修改了appname 附加文件项中的app name字段
        Log.d(TAG, "2.3 Modify table name in function file.");
        // Attachments are renamed only when the app name actually changed.
        if (!appInfo.getAppName().equals(newTable.getAppName())) {
            updateOldAppName2New(appInfo.getAppName(), newTable.getAppName());
        }
        // Like addColumn4AppInfoTable, this ends by swapping in a new handle.
        close();
        open();
    }

    /**
     * distinct decrypted values of a column, null if the table has no rows
     */
    public List<String> fetchColumnDistinct(String tableName, String propertyName) {
        String sql = "SELECT DISTINCT " + propertyName + " FROM " + tableName;
        Cursor cursor = mDatabase.rawQuery(sql, new String[] {});
        List<String> strings = null;
        if (cursor != null && cursor.getCount() > 0) {
            strings = new ArrayList<String>();
            while (cursor.moveToNext()) {
                // Each value is decrypted without the blank check that generateDomains applies.
                strings.add(EnDecryptUtils.get3DESDecrypt(cursor.getString(0), InfoApplication.TESTUSER_XYZ_ABC));
            }
        }
        return strings;
    }

    public boolean checkRetrieveAnswer(String answer) {
        LoginDomain domain = fetchUser();
        // Requires a stored account: with none, fetchUser returns null and this line throws
        // NullPointerException. The answer must match exactly.
        return domain.getSecAnswer().equals(answer);
    }

    public boolean hasHigher400() {
        LoginDomain domain = fetchUser();
        // Returns false both when no account exists and when the flag column is not 1.
        return domain!= null ? domain.isHigher400() : false;
    }

    public void modifyHigher400() {
        // Sets the flag on every account row.
        mDatabase.execSQL("update user_info_table set has_update_higher_400=1");
    }

    public String getRetrieveQuestion() {
        LoginDomain domain = fetchUser();
        // Returns null when no account exists.
        return domain!= null ? domain.getSecQst() : null;
    }

    public boolean saveRetrieveInfo(String question, String answer) {
        Log.d(TAG, "question = " + question);
        boolean result = true;
        try {
            // Writes the question and answer onto every account row.
            mDatabase.execSQL("update user_info_table set sec_question=?, sec_answer=?", new Object[]{question, answer});
        } catch (Exception e) {
            result = false;
            Log.w(TAG, "saveRetrieveInfo ex= ", e);
        } finally {
            // The return in finally sets the result on every path, so any exception from execSQL
            // ends as false.
            return result;
        }
    }

    /**********************Information*****END****************************************/
}
