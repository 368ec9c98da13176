/*
 * Keeps one SQLite database behind a lazily created shared instance and serves the app's user
 * account, its app definitions in apps_info with one data table per app, template apps, reminder
 * and file records in files_func_info, and generic row reads whose cell values are decrypted with
 * the application key. Many methods call openDatabase first so the shared handle is reopened if it
 * was closed; the others rely on it still being open from the constructor or an earlier call.
 * Schema changes in rebuildAppTable and addPropertyColumn end by closing and reopening the handle.
 * User and reminder rows are read by column position, so the parse helpers depend on each table's
 * column order.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.db.DatabaseContext;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.domain.UserDomain;
import com.velvador.minfo.dto.UserDTO;
import com.velvador.minfo.dto.UserStateEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.CipherUtils;
import util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoDatabase {

    /**
     * Created on first use by getInstance, which is synchronized so that two threads calling at
     * once still get the same object.
     */
    private static InfoDatabase instance;
    /**
     * The one handle every statement runs on; openDatabase replaces it whenever it is null or
     * closed.
     */
    private SQLiteDatabase db;
    private AppDatabaseHelper helper;

    /**
     * 获取数据实例
     * @return
     */
    public static synchronized InfoDatabase getInstance() {
        if (instance == null) {
            instance = new InfoDatabase();
        }
        return instance;
    }

    /**
     * Builds the helper on a DatabaseContext around the application and opens at once, so methods
     * that never call openDatabase still have a handle on first use.
     */
    private InfoDatabase(){
        //开启数据库
        helper = new AppDatabaseHelper(new DatabaseContext(InfoApplication.getInstance()));
        openDatabase();

    }

    /**
     * 开启数据库
     */
    public void openDatabase() {
        try {
            // Reopens only when there is no handle or it is closed, so calling this before each
            // statement costs little when the database is already open.
            if (!StringUtils.isObjNotNull(db) || !db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        } catch (Exception ex) {
            // On failure the error is logged and a toast with a string resource is shown; db keeps
            // whatever value it had before.
            Log.e("Minfo.Log", "db open ex,", ex);
            Toast.makeText(InfoApplication.getInstance(),
                    InfoApplication.getInstance().getString(2131492995), 2000)
                    .show();
        }
    }

    /**
     * 关闭数据库
     */
    public void closeDatabase() {
        // Closing goes through the helper, which closes the database it handed out; the db field
        // still points at the closed object, which is why openDatabase checks isOpen and not just
        // null.
        if (StringUtils.isObjNotNull(db) && db.isOpen()) {
            helper.close();
        }
    }

    public LoginDomain queryLoginByName(String userName) {
        Log.d("Minfo.Log", "userName = "+userName + "\u3000" + InfoApplication.getDeviceId2());
        // The same value is bound to both placeholders, so the name given may match either the
        // username or the email column; if several rows match, only the first is parsed.
        Cursor cursor = db.rawQuery(
                "select * from user_info_table where username=? or email=?",
                new String[] { userName, userName});
        LoginDomain loginDomain = null;
        // Yields null when no row matches.
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0
                && cursor.moveToFirst()) {
            loginDomain = parseLoginDomain(cursor);

        }
        cursor.close();
        return loginDomain;
    }

    /**
     * 获取当前用户设置的密保问题
     * @return
     */
    public String getSecQuestion() {
        // Reads the question from the first user row; null when no user has been stored.
        LoginDomain domain = queryCurrentUser();
        if (domain != null) {
            return domain.getSecQst();
        } else {
            return null;
        }
    }

    public boolean isCurrentHigher400() {
        LoginDomain domain = queryCurrentUser();
        // False both when the flag is unset and when no user row exists.
        return domain != null && domain.isHigher400();
    }

    /**
     * 新增一个函数文件
     * @param functionFile
     */
    public void insertFunctionFile(FunctionFile functionFile) {
        // A null record is ignored without error.
        if(functionFile == null) {
            return;
        }
        this.openDatabase();

        // Values must stay in the same order as the column list below; the uuid comes from the
        // caller and isLunar is stored as 1 or 0.
        Object[] bindArgs = new Object[] {functionFile.getUuid(),
                functionFile.getAppName(),
                functionFile.getInfoUuid(),
                functionFile.getFilePaths(),
                functionFile.getRemindTime(),
                functionFile.getRemindType(),
                functionFile.isLunar() ? 1 : 0,
                functionFile.getLocation()};
        db.execSQL(
                "insert into files_func_info(_uuid, appName, appRecordId, filePaths, remindTime, remindType, isLunar, location) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?)",
                bindArgs);
    }

    /**
     *  根据table名称,字段名称和值插入数据
     * @param tableName table名称
     * @param tableColumnNames table字段
     * @param tableColumnValues table对应的数据
     */
    public void insertIntoTable(String tableName, String[] tableColumnNames, String[] tableColumnValues) {
        this.openDatabase();
        // Builds "insert into T(c1,c2,...) values(?,?,...)" and binds tableColumnValues in order,
        // so that array must have one entry per column name.
        StringBuilder insertSql = new StringBuilder("insert into "+tableName + "(");
        StringBuilder valueTmp = new StringBuilder(" values(");
        for(int i=0; i<tableColumnNames.length;i++){
            insertSql.append(tableColumnNames[i]+",");
            valueTmp.append("?,");
        }
        // Drops the trailing comma of each part; for table T with columns a and b this gives
        // "insert into T(a,b) values(?,?)".
        String tmpStr = insertSql.subSequence(0, insertSql.length()-1) + ")" +
                valueTmp.subSequence(0, valueTmp.length()-1) + ")";
        db.execSQL(tmpStr
               ,tableColumnValues);
    }

    public LoginDomain queryFirstLogin() {
        // Returns the first row of user_info_table, or null when the table has no rows.
        Cursor cursor = db.rawQuery("select * from user_info_table", null);
        LoginDomain loginDomain = null;
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                loginDomain = parseLoginDomain(cursor);
            }

            cursor.close();
        }
        return loginDomain;
    }

    /**
     * 自动登录,但是也要检查一下密码是否正确
     *
     * @return UserStateEnum 用户不存在、密码错误或登录成功
     */
    public UserStateEnum loginCurrentUser(String password) {
        // open db
        this.openDatabase();
        // Checks against the single stored user rather than a name; a match is a plain string
        // equality with the stored password, and on success the user is kept on InfoApplication
        // for later calls.
        LoginDomain loginDomain = queryCurrentUser();
        UserStateEnum userState;
        if(loginDomain == null) {
            userState = UserStateEnum.USER_NOT_EXIST;
        }else if (loginDomain.getPassword().equals(password)) {
            userState = UserStateEnum.LOGIN_SUCCESS;
            InfoApplication.setLoginDomain(loginDomain);
        }else {
            userState = UserStateEnum.USERNAME_PASSWORD_ERROR;
        }
        return userState;
    }

    /**
     * 用户名登录
     *
     * @return UserStateEnum 用户不存在、密码错误或登录成功
     */
    public UserStateEnum login(String username, String password) {
        // open db
        this.openDatabase();
        // Looks the user up by username or email through queryLoginByName; otherwise the outcome
        // rules are the same as loginCurrentUser.
        LoginDomain loginDomain = queryLoginByName(username);
        UserStateEnum userState;
        if(loginDomain == null) {
            userState = UserStateEnum.USER_NOT_EXIST;
        }else if (loginDomain.getPassword().equals(password)) {
            userState = UserStateEnum.LOGIN_SUCCESS;
            InfoApplication.setLoginDomain(loginDomain);
        }else {
            userState = UserStateEnum.USERNAME_PASSWORD_ERROR;
        }
        return userState;
    }

    /**
     * 重建APP table的栏位.
     * 这里比较复杂,不能单纯的增加栏位,因为增加的栏位不一定是最后一个栏位,这个时候就需要重新解析,然后重新创建数据库.
     * @param appInfo
     */
    public void rebuildAppTable(AppInfo appInfo) {
        // The temporary name is the old name followed by the current milliseconds, so a table
        // "Notes" at time 123 becomes "Notes123" and does not collide with the rebuilt table.
        String tmpAppName = appInfo.getAppName() + System.currentTimeMillis();
        Log.d("Minfo.Log", "1.1 Rename old table. tmpName="+tmpAppName + " newAppName=" + appInfo.getNewAppName());
        //1.1 将app table重新命名一下.
        String sql = "ALTER TABLE " + appInfo.getAppName() + " RENAME TO " + tmpAppName + ";";
        // Renaming first frees the original name, so the new table can be created under the same
        // name, and keeps the old rows under tmpAppName for the copy step.
        db.execSQL(sql);
        //1.2 然后删除appInfo表的信息
        Log.d("Minfo.Log", "1.2 Delete old table information.");
        // Removes the old apps_info row before the new definition is written by insertAppInfo.
        this.deleteAppInfo(appInfo.getUuid());

        //2.1 建新的表
        //create new table sql and insert statement
        String rebuildSql = appInfo.createNewOldSql(tmpAppName);
        Log.d("Minfo.Log", "2.1 Create a new table.");
        // The new definition takes over the old accessChecked flag, since getNewAppTable's result
        // does not carry it.
        AppInfo newAppTable = appInfo.getNewAppTable();
        newAppTable.setAccessChecked(appInfo.isAccessChecked());
        // insertAppInfo both writes the apps_info row and runs the create statement, so the new
        // table exists before rebuildSql copies into it.
        this.insertAppInfo(newAppTable);

        //2.2 插入原来的表的数据.
        Log.d("Minfo.Log", "2.2 Import old table information.");
        // rebuildSql was built from tmpAppName, so it reads the renamed old table; it must run
        // after the new table is created and before the temporary table is dropped.
        db.execSQL(rebuildSql);

        //2.3 删除临时表.
        this.dropTable(tmpAppName);

        Log.d("Minfo.Log", "2.3 Modify table name in function file.");
        // Reminder records refer to apps by table name, so they are rewritten only when the
        // rebuilt table got a different name.
        if(!appInfo.getAppName().equals(newAppTable.getAppName())){
            //3 最后需要修改一下提醒表中app名称,如果两个app的名称不一样时.
            this.renameAppInFunctionFiles(appInfo.getAppName(), newAppTable.getAppName());
        }

        // Closing and reopening leaves later calls with a freshly opened handle after the schema
        // change.
        this.closeDatabase();
        this.openDatabase();
    }

    /**
     * 标记当前用户更新过，以后就有总结功能
     */
    public void markUpdatedHigher400() {
        // Has no WHERE clause, so every user row is flagged; insertLoginUser refuses to add a
        // second user, so normally there is one row.
        db.execSQL(
                "update user_info_table set has_update_higher_400=1"
                );
    }

    //================以下是update===============
    /**
     * 保存密保信息
     * @param question
     * @param answer
     * @return
     */
    public boolean saveSecurityQuestion(String question, String answer) {
        Log.d("Minfo.Log", "question = " + question);
        boolean issucess = false;
        // Returns true only when the update completes; an SQLException is logged and any other
        // Throwable is swallowed, both giving false.
        try {
            // Sets the question and answer on every user row, as there is no WHERE clause.
            db.execSQL(
                    "update user_info_table set sec_question=?, sec_answer=?", new Object[]{question, answer});
            issucess = true;
        } catch (SQLException ex) {
            Log.w("Minfo.Log", "saveRetrieveInfo ex= ", ex);
        } catch (Throwable ex) {
            issucess = false;
        }
        return issucess;
    }

    public void updateAppAccessChecked(AppInfo info){
        // The flag is stored as 1 or 0, matching how queryAppInfos reads it back with getInt(5) ==
        // 1.
        Object[] bindArgs = new Object[] {info.isAccessChecked() ? 1:0, info.getUuid()};
        db.execSQL("update apps_info set accessChecked=? where _uuid=?", bindArgs);
    }

    public void updateAppPropertiesJson(AppInfo appInfo) {
        Log.d("Minfo.Log", "updateAppColumnInfo="+appInfo.getPropertyJsonArray());
        // Writes the property JSON that appInfo holds at this moment; addPropertyColumn relies on
        // this after altering the table.
        Object[] bindArgs = new Object[] {appInfo.getPropertyJsonArray(), appInfo.getUuid()};
        db.execSQL("update apps_info set properties=? where _uuid=?", bindArgs);
    }

    public void updateAppPropertiesByUuid(String uuid, String propertyJson) {
        // Same update as updateAppPropertiesJson, but with JSON supplied directly by the caller.
        Object[] bindArgs = new Object[] {propertyJson, uuid};
        db.execSQL("update apps_info set properties=? where _uuid=?", bindArgs);
    }

    /**
     *更新email
     * @param email
     */
    public void updateUserEmail(String email) {
        // Has no WHERE clause, so the email of every user row changes.
        db.execSQL(
                "update user_info_table set email=?", new String[]{email});
    }

    public void updateFunctionFile(FunctionFile functionFile) {
        this.openDatabase();
        // The uuid is last because it binds the WHERE placeholder, after the seven SET values.
        Object[] bindArgs = new Object[] {
                functionFile.getAppName(),
                functionFile.getInfoUuid(),
                functionFile.getFilePaths(),
                functionFile.getRemindTime(),
                functionFile.getRemindType(),
                functionFile.isLunar() ? 1 : 0,
                functionFile.getLocation(),
                functionFile.getUuid()};
        db.execSQL(
                "update files_func_info set appName=?, appRecordId=?, filePaths=?, remindTime=?, remindType=?, isLunar=?, location=? where  _uuid=?",
                bindArgs);
    }

    /**
     * 只更新文件路径
     * @param uuid
     * @param filePaths
     */
    public void updateFunctionFilePaths(String uuid, String filePaths) {
        this.openDatabase();
        Object[] bindArgs = new Object[] { filePaths, uuid};
        db.execSQL(
                "update files_func_info set filePaths=? where  _uuid=?",
                bindArgs);
    }

    /**
     *  根据table名称,字段名称和值更新数据
     * @param tableName table名称
     * @param tableColumnNames table字段
     * @param tableColumnValues table对应的数据
     */
    public void updateTableColumns(String tableName, String[] tableColumnNames, String[] tableColumnValues) {
        this.openDatabase();
        StringBuilder updateSql = new StringBuilder("update "+tableName + " set ");
        // Starts at index 2, skipping the first two names, which in the data tables are _uuid and
        // the timestamp column read by parseInfoList; tableColumnValues must hold the values for
        // the remaining columns followed by the uuid.
        for(int i=2; i<tableColumnNames.length;i++){
            updateSql.append(tableColumnNames[i] + "=?,");
        }
        // For names [_uuid, timestanp, title, body] this gives "update T set title=?,body=? where
        // _uuid=?", bound with [title, body, uuid].
        String tmpStr = updateSql.subSequence(0, updateSql.length() - 1) + " where _uuid=?";

        db.execSQL(tmpStr, tableColumnValues);
    }

    public void renameAppInFunctionFiles(String oldName, String newName) {
        this.openDatabase();
        Object[] bindArgs = new Object[] { newName, oldName};
        // Repoints every reminder record of the old app name to the new one.
        db.execSQL(
                "update files_func_info set appName=? where  appName=?",
                bindArgs);
    }

    public void updateUserPassword(String newPassword) {
        // Has no WHERE clause, so every user row gets the new password.
        db.execSQL(
                "update user_info_table set password=?", new String[]{newPassword});
    }

    /**
     * 更新密码
     *
     * @param username
     * @param newPassword
     */
    public void updatePasswordByUsername(String username, String newPassword) {
        db.execSQL(
                "update user_info_table set password=? where username=?", new String[]{newPassword, username});
    }


    /**
     * 添加栏
     *
     * @param appInfo
     * @param property
     */
    public void addPropertyColumn(AppInfo appInfo, PropertyDomain property) {
        openDatabase();
        StringBuilder sql = new StringBuilder();
        // The column is added without a type and lands after the existing ones; inserting at
        // another position needs rebuildAppTable instead.
        sql.append("ALTER TABLE " + appInfo.getAppName()
                + " ADD COLUMN " + property.getPropertyName() + ";");

        db.execSQL(sql.toString());
        // The stored JSON comes from appInfo as passed, not from property, so appInfo must already
        // describe the new column.
        this.updateAppPropertiesJson(appInfo);

        // Reopens after the schema change, as rebuildAppTable does.
        this.closeDatabase();
        this.openDatabase();
    }

    /**
     * 验证密保答案正确
     *
     * @param answer
     * @return
     */
    public boolean checkSecAnswer(String answer) {
        // Compares against the first user row; with no user row queryCurrentUser returns null and
        // this throws a NullPointerException.
        return queryCurrentUser().getSecAnswer().equals(answer);
    }


    //================以下是insert===============
    /**
     * 增加app信息
     * @param appInfo
     */
    public void insertAppInfo(AppInfo appInfo) {
        // The flag is stored as 1 or 0, as in updateAppAccessChecked.
        Object[] bindArgs = new Object[] { appInfo.getUuid(), appInfo.getAppName(),
                appInfo.getAppDes(), appInfo.getPropertyJsonArray(),
                appInfo.getIconPath(), appInfo.isAccessChecked() ? 1:0 };
        db.execSQL(
                "insert into apps_info(_uuid, appName, appDescription, properties, iconPath, accessChecked) "
                        + "values (?, ?, ?, ?, ?, ?)",
                bindArgs);
        // After the definition row is written, the app's own data table is created from appInfo's
        // create statement.
        db.execSQL(appInfo.toCreateSql());
    }

    /**
     * 模版应用作为App信息存在
     * @param appInfo
     */
    public void insertTemplateApp(AppInfo appInfo) {
        // Template apps are only recorded; no data table is created and no accessChecked value is
        // kept.
        Object[] bindArgs = new Object[] { appInfo.getUuid(), appInfo.getAppName(),
                appInfo.getAppDes(),appInfo.getPropertyJsonArray(), appInfo.getIconPath() };
        db.execSQL(
                "insert into template_apps_info(_uuid, appName, appDescription, properties, iconPath) "
                        + "values (?, ?, ?, ?, ?)",
                bindArgs);
    }

    /**
     * 注册用户
     *
     * @return
     */
    public UserStateEnum insertLoginUser(LoginDomain loginDomain) {
        // open db
        this.openDatabase();
        // Only one user may exist: if any row is present, the caller's loginDomain is given the
        // existing name and EXISTED is returned without inserting.
        UserDomain tmpUser = queryCurrentUser();
        if(StringUtils.isObjNotNull(tmpUser)){ //注册用户已经存在
            loginDomain.setUserName(tmpUser.getUserName());
            return UserStateEnum.EXISTED;
        }

        // save user info
        ContentValues contentValues = new ContentValues();
        contentValues.put("_uuid", loginDomain.getUuid());
        contentValues.put("username", loginDomain.getUserName());
        contentValues.put("password", loginDomain.getPassword());
        contentValues.put("online", loginDomain.isOnLine()?1:0);
        // Stored as epoch milliseconds; parseLoginDomain reads it back with getLong(3).
        contentValues.put("login_time", System.currentTimeMillis());
        contentValues.put("token", "");
        contentValues.put("email", "");
        contentValues.put("third_type", "");
        contentValues.put("is_third", 0);
        // New users start with the flag set, so isCurrentHigher400 is true for them.
        contentValues.put("has_update_higher_400", 1); //新用户默认不升级
        contentValues.put("sec_answer", "");
        contentValues.put("sec_question", "");

        // insert returns the new row id or -1 on failure; any result not above zero makes this
        // method return null rather than an enum value.
        long result = db.insert("user_info_table", null, contentValues);
        if (result > 0) {
            return UserStateEnum.CREATE_SUCCESS;
        } else {
            return null;
        }
    }

    /**
     * 删除所有APP,这个步就可以删除掉所有关于APP和信息的东西.
     */
    public void deleteAllApps() {
        // For each app both the apps_info row and its data table are removed; reminder records and
        // the user are left in place.
        List<Domain> appInfoList = queryAppInfos();
        for(Domain d : appInfoList){
            deleteAppInfo(d.getUuid());
            // The cast holds because queryAppInfos fills the list only with AppInfo objects.
            db.execSQL("DROP TABLE IF EXISTS " + ((AppInfo)d).getAppName());
        }
    }

    /**
     * 删除所有用户
     *
     */
    public void deleteAllUsers() {
        db.execSQL("delete from user_info_table");
    }

    /**
     * 删除一条记录
     * @param uuid
     */
    public void deleteAppInfo(String uuid){
        // String.valueOf turns a null uuid into the text "null", which is what gets bound.
        db.delete("apps_info", "_uuid=?", new String[]{String.valueOf(uuid)});
    }

    /**
     * 根据 table名称和_uuid删除数据
     */
    public void deleteRowsByUuid(String tableName, String uuid){
        // The table name is concatenated into the SQL while the uuid is bound.
        String sql = "delete from " + tableName +" where _uuid=?";
        db.execSQL(sql, new String[]{String.valueOf(uuid)});
    }

    /**
     * 删除表
     */
    public void dropTable(String tableName) {
        // IF EXISTS makes dropping a missing table a no-op instead of an error.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(sql);
    }

    //================以下是query===============
    /**
     * 查询所有APP
     */
    public List<Domain> queryAppInfos(){
        List<Domain> appInfosList = new ArrayList<Domain>();
        this.openDatabase();
        // The setters below read by position, so they depend on this select list's order.
        Cursor cursor = db.rawQuery("select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info", new String[]{});
        AppInfo appInfo;
        while (cursor.moveToNext()) {
            appInfo = new AppInfo();
            appInfo.setUuid(cursor.getString(0));
            appInfo.setAppName(cursor.getString(1));
            appInfo.setAppDes(cursor.getString(2));
            appInfo.setJsonString(cursor.getString(3));
            appInfo.setIconPath(cursor.getString(4));
            appInfo.setAccessChecked(cursor.getInt(5) == 1);
            appInfosList.add(appInfo);
        }
        cursor.close();
        return appInfosList;
    }

    /**
     * 预制的模版应用
     * @return
     */
    public List<Domain> queryTemplateApps(){
        List<Domain> appInfosList = new ArrayList<Domain>();
        this.openDatabase();
        // Same mapping as queryAppInfos without the accessChecked column, which template_apps_info
        // is not queried for.
        Cursor cursor = db.rawQuery("select _uuid, appName, appDescription, properties, iconPath from template_apps_info", new String[]{});
        AppInfo appInfo;
        while (cursor.moveToNext()) {
            appInfo = new AppInfo();
            appInfo.setUuid(cursor.getString(0));
            appInfo.setAppName(cursor.getString(1));
            appInfo.setAppDes(cursor.getString(2));
            appInfo.setJsonString(cursor.getString(3));
            appInfo.setIconPath(cursor.getString(4));
            appInfosList.add(appInfo);
        }
        cursor.close();
        return appInfosList;
    }

    /**
     * 获取一个应用
     * @return
     */
    public AppInfo queryAppByName(String appName) {
        this.openDatabase();
        // Returns the first app with this name, or null when there is none.
        Cursor cursor = db
                .rawQuery(
                        "select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info where appName=?",
                        new String[] { appName });
        AppInfo appInfo = null;
        if (cursor != null && cursor.moveToFirst()) {
            appInfo = new AppInfo();
            appInfo.setUuid(cursor.getString(0));
            appInfo.setAppName(cursor.getString(1));
            appInfo.setAppDes(cursor.getString(2));
            appInfo.setJsonString(cursor.getString(3));
            appInfo.setIconPath(cursor.getString(4));
            appInfo.setAccessChecked(cursor.getInt(5) == 1);
        }
        cursor.close();
        return appInfo;
    }

    /**
     * get a app.
     *
     * @param uuid
     * @return
     */
    public AppInfo queryAppByUuid(String uuid) {
        this.openDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select _uuid, appName, appDescription, properties, iconPath, accessChecked from apps_info where _uuid=?",
                        new String[] { uuid });
        // Unlike queryAppByName, a missing uuid gives an empty AppInfo rather than null, so
        // callers cannot test for null to detect absence.
        AppInfo tmp = new AppInfo();
        if (cursor != null && cursor.moveToFirst()) {
            tmp.setUuid(cursor.getString(0));
            tmp.setAppName(cursor.getString(1));
            tmp.setAppDes(cursor.getString(2));
            tmp.setJsonString(cursor.getString(3));
            tmp.setIconPath(cursor.getString(4));
            tmp.setAccessChecked(cursor.getInt(5) == 1);
        }
        cursor.close();
        return tmp;
    }


    /**
     * 查找一个表某字段的所有不同值(解密后).
     * @param tableName
     * @param column
     * @return
     */
    public List<String> queryDistinctColumn(String tableName, String column) {
        // DISTINCT is applied to the stored text before decryption; the method returns null, not
        // an empty list, when the table has no rows.
        String sql = "SELECT DISTINCT " + column + " FROM " + tableName;
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null && cursor.getCount() > 0) {
            List<String> columnValList = new ArrayList<String>();
            while (cursor.moveToNext()) {
                columnValList.add(CipherUtils.decrypt(cursor.getString(0),
                        InfoApplication.appKey));
            }
            cursor.close();
            return columnValList;
        }
        return null;
    }


    public String[] queryColumnNames(String tableName) {
        this.openDatabase();
        // LIMIT 0 returns no rows, but the cursor still reports the table's column names.
        String sql = "select * from " + tableName +" LIMIT 0";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            cursor.close();
            return columnNames;
        }
        return null;
    }

    /**
     * 查找一个表的行数
     * @param tableName
     * @return
     */
    public long countRows(String tableName) {
        // Returns 0 when the cursor is null or has no row.
        String sql = "select count(*) from " + tableName;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long count = cursor.getLong(0);
            cursor.close();
            return count;
        }
        return 0;
    }

    public FunctionFile queryFunctionFileByUuid(String uuid) {
        this.openDatabase();
        Cursor cursor = db.rawQuery(
                "select * from files_func_info where _uuid=?",
                new String[] { uuid });
        FunctionFile functionFile = null;
        if (cursor.moveToFirst()) {
            functionFile=  parseFunctionFile(cursor);
        }
        cursor.close();

        return functionFile;
    }

    public FunctionFile queryFunctionFile(String appName, String appRecordId) {
        this.openDatabase();
        // A data row's reminder record is keyed by its app table name together with the row's
        // uuid; only the first match is returned.
        Cursor cursor = db.rawQuery(
                "select * from files_func_info where appName=? and appRecordId=?",
                new String[] { appName, appRecordId });
        FunctionFile functionFile = null;
        if (cursor.moveToFirst()) {
            functionFile=  parseFunctionFile(cursor);
        }
        cursor.close();

        return functionFile;
    }

    /**
     * get an info record by uuid.
     * @param tableName
     * @param uuid
     * @return
     */
    public Domain queryInfoByUuid(String tableName, String uuid) {
        this.openDatabase();
        String sql = "select * from " + tableName + " where _uuid=?";

        Cursor cursor = db
                .rawQuery(
                        sql,
                        new String[] { String.valueOf(uuid) });
        InfoDTO tmpData = null;
        // If several rows shared the uuid, the last one read would win; null is returned when none
        // match.
        while (cursor.moveToNext()) {
            tmpData = new InfoDTO();
            tmpData.setUuid(cursor.getString(0)); //uuid
            // Column 1 holds the timestamp as text and must parse as a long, otherwise a
            // NumberFormatException is thrown.
            tmpData.setTimeStanp(Long.parseLong(cursor.getString(1))); //时间戳
            JSONObject object = new JSONObject();

            //第一列是时间戳
            for(int i=2; i<cursor.getColumnCount(); i++){
                try {
                    // Every column from index 2 on is decrypted and stored in the JSON under its
                    // column name.
                    object.put(cursor.getColumnName(i),
                            CipherUtils.decrypt(cursor.getString(i),
                                    InfoApplication.appKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            tmpData.setJsonInfo(object);
        }
        cursor.close();
        return tmpData;
    }

    public List<Domain> queryAllInfos(String tableName) {
        this.openDatabase();
        String sql = "select * from " + tableName;

        Cursor cursor = db.rawQuery(sql, null);
        // parseInfoList also closes the cursor and attaches each row's reminder record.
        return parseInfoList(tableName, cursor);
    }

    public List<Domain> queryInfosPage(String tableName, int startPos, int pageSize) {
        // LIMIT ?,? means offset then count, newest first, so startPos 20 with pageSize 10 returns
        // the 21st to 30th newest rows.
        String sql = "select * from " + tableName + " order by timestanp desc limit ?,?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(startPos), String.valueOf(pageSize)});
        return parseInfoList(tableName, cursor);
    }

    public List<Domain> queryInfosBetween(String tableName, String columnName, String startTime, String endTime) {
        this.openDatabase();
        List<Domain> infoList = new ArrayList<Domain>();
        // The column name is concatenated into the SQL; BETWEEN includes both bounds.
        StringBuilder builder = new StringBuilder("select * from "+tableName + " where ");
        builder.append(columnName + " between ? and ?");
        String sql = builder.toString();
        Log.d("Minfo.Log", "sql="+sql);
        Cursor cursor = db.rawQuery(sql, new String[]{startTime, endTime});
        InfoDTO tmpData = null;
        // Unlike parseInfoList, every value is passed to decrypt, including empty ones, and no
        // reminder record is attached.
        while (cursor.moveToNext()) {
            Log.d("Minfo.Log", "count=" + cursor.getCount());
            tmpData = new InfoDTO();
            tmpData.setUuid(cursor.getString(0)); //uuid
            tmpData.setTimeStanp(Long.parseLong(cursor.getString(1))); //时间戳
            JSONObject object = new JSONObject();

            //第一列是时间戳
            for(int i=2; i<cursor.getColumnCount(); i++){
                try {
                    object.put(cursor.getColumnName(i),
                            CipherUtils.decrypt(cursor.getString(i),
                                    InfoApplication.appKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            tmpData.setJsonInfo(object);
            infoList.add(tmpData);
        }
        cursor.close();
        return infoList;
    }


    /**
     * 取得下一个要提醒的函数文件,从当前时间加一分钟格式化到分钟
     * @return
     */
    public FunctionFile queryNextFunctionFile() {
        this.openDatabase();
        // One minute is added before formatting to the minute, so at 10:30:45 the bound is "...
        // 10:31", and a reminder due at 10:30 is skipped; string comparison orders times correctly
        // only when remindTime uses the same yyyy-MM-dd HH:mm text.
        String nowTimeStr =  DateUtils.format(new Date(System.currentTimeMillis() + (60 * 1000)), "yyyy-MM-dd HH:mm");
        Cursor cursor = db
                .rawQuery(
                        "select * from files_func_info where remindTime>=? order by remindTime asc limit 1",
                        new String[] { nowTimeStr });
        FunctionFile functionFile = null;
        if (cursor.moveToFirst()) {
            functionFile = parseFunctionFile(cursor);
        }
        cursor.close();

        return functionFile;
    }

    /**
     * 取得当前登录者的信息
     *
     * @return
     */
    public LoginDomain queryCurrentUser() {
        // Only the first row is used, matching the single-user rule enforced in insertLoginUser.
        Cursor cursor = db.rawQuery("select * from user_info_table", null);
        LoginDomain loginDomain = null;
        if (StringUtils.isObjNotNull(cursor) && cursor.getCount() > 0
                && cursor.moveToFirst()) {
            loginDomain = parseLoginDomain(cursor);
        }

        cursor.close();

        return loginDomain;
    }

    //================以下是相关的工具方法===============
    /**
     * 根据Cursor转换为InfoDTO
     * @param cursor
     * @return
     */
    private List<Domain> parseInfoList(String tableName, Cursor cursor) {
        List<Domain> infoList = new ArrayList<Domain>();
        InfoDTO tmpData = null;
        // Column 0 is the uuid, column 1 the timestamp and all later columns are encrypted values
        // keyed by their names.
        while (cursor.moveToNext()) {
            tmpData = new InfoDTO();
            tmpData.setUuid(cursor.getString(0)); //uuid
            tmpData.setTimeStanp(Long.parseLong(cursor.getString(1))); //时间戳
            JSONObject object = new JSONObject();

            //第一列是时间戳
            for(int i=2; i<cursor.getColumnCount(); i++){
                try {
                    String tmpVal = cursor.getString(i);
                    String columnName = null;
                    // Null or empty values are kept as they are and not decrypted; only cells with
                    // text go through CipherUtils.decrypt.
                    if(!StringUtils.hasText(tmpVal)) {
                        columnName = cursor.getColumnName(i);
                    } else {
                        columnName = cursor.getColumnName(i);
                        tmpVal = CipherUtils.decrypt(tmpVal,
                                InfoApplication.appKey);
                    }
                    // JSONObject.put with a null value removes the key, so null cells are absent
                    // from the JSON rather than present as null.
                    object.put(columnName, tmpVal);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            tmpData.setJsonInfo(object);
            // Runs one extra query per row to attach that row's reminder record, or null when it
            // has none.
            tmpData.setFunctionFile(this.queryFunctionFile(tableName, tmpData.getUuid()));
            infoList.add(tmpData);
        }
        // This helper closes the cursor it was given, so callers must not use it afterwards.
        cursor.close();
        return infoList;
    }

    private LoginDomain parseLoginDomain(Cursor cursor) {

        // Reads by position: columns 0 to 2 go to the constructor, then 3 login time, 4 online
        // flag, 5 token, 6 email, 7 third type, 8 third flag, 9 question, 10 answer and 11 the
        // update flag.
        LoginDomain loginDomain = new LoginDomain(cursor.getString(0),cursor.getString(1),cursor.getString(2));
        loginDomain.setLoginTime(new Date(cursor.getLong(3)));
        loginDomain.setOnLine(cursor.getInt(4) == 1);
        UserDTO userDTO = new UserDTO();
        userDTO.setLonginToken(cursor.getString(5));
        userDTO.setEmail(cursor.getString(6));
        loginDomain.setUserDTO(userDTO);
        //third_type
        loginDomain.setThirdTypeEnumStr(cursor.getString(7));
        loginDomain.setIs3rd(cursor.getInt(8) == 1);
        loginDomain.setHigher400(cursor.getInt(11) == 1);
        loginDomain.setSecAnswer(cursor.getString(10));
        loginDomain.setSecQst(cursor.getString(9));
        return loginDomain;
    }

    private FunctionFile parseFunctionFile(Cursor cursor) {
        // Positions follow the column order used by insertFunctionFile: uuid, appName,
        // appRecordId, filePaths, remindTime, remindType, isLunar and location.
        FunctionFile functionFile = new FunctionFile();
        functionFile.setUuid(cursor.getString(0));
        functionFile.setAppName(cursor.getString(1));
        functionFile.setInfoUuid(cursor.getString(2));
        functionFile.setFilePaths(cursor.getString(3));
        functionFile.setRemindTime(cursor.getString(4));
        functionFile.setRemindType(cursor.getString(5));
        functionFile.setLunar(cursor.getInt(6) == 1);
        functionFile.setLocation(cursor.getString(7));
        // Called only after setLocation, so the derived location object is built from the value
        // just read.
        functionFile.initLocationObj();
        return functionFile;
    }

}
