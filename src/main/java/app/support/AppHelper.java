/*
 * Static Android helpers for an app whose look, reminders and stored records share the global
 * application instance. Theme-dependent methods branch on InfoApplication.getThemeId(). Reminders
 * form a pair: scheduleNextAlarm reads the next due reminder and arms it through setAlarm, and
 * rescheduleRepeatingAlarm cancels that pending alarm, using an intent with the same action and
 * receiver, then moves a periodic reminder's stored time forward by one period. configCache is
 * filled by loadConfigs on a background thread and read through getConfigCache. showAlertDialog
 * shows a dialog and then hands it to styleDialog, which finds framework view ids by reflection
 * through getStaticIntField.
 */
package app.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.http.UserRequest;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.dto.ConfigDTO;
import com.velvador.minfo.main.AlarmReceiver;
import com.velvador.minfo.timeselector.LunarUtils;
import com.velvador.minfo.timeselector.RemindPeriod;

import app.db.InfoDatabase;
import util.CipherUtils;
import util.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AppHelper {
    /**
     * Keyed by ConfigDTO type. It is written from the thread started in loadConfigs and read
     * elsewhere, which is why the map is synchronized. A later entry with the same type replaces
     * the earlier one, and entries are never removed.
     */
    private static final Map<String, ConfigDTO> configCache = Collections.synchronizedMap(new HashMap<>());


    public AppHelper() {
    }


    /**
     * Maps theme ids 0, 1 and 2 to their action-sheet styles. Any other id returns before
     * setTheme, so the activity keeps the theme from its manifest. Activity.setTheme takes effect
     * only if it is called before any views are inflated.
     */
    public static void applyTheme(Activity activity) {
        int theme;
        int themeId = InfoApplication.getThemeId();
        switch (themeId) {
            case 0:
                theme = R.style.ActionSheetStyleIOS7;
                break;
            case 1:
                theme = R.style.ActionSheetStyleIOS6;
                break;
            case 2:
                theme = R.style.ActionSheetMesh;
                break;
            default:
                return;

        }


        activity.setTheme(theme);
    }






    /**
     * Runs only on API 23 and above. The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag must be set for
     * setStatusBarColor to have any effect. For an unknown theme id the flag is still added, but
     * no colour is applied. Any exception is logged and swallowed, so a failure here never stops
     * the activity.
     */
    public static void applyStatusBarColor(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int color;
                int themeId = InfoApplication.getThemeId();

                switch (themeId) {
                    case 0:
                        color = activity.getResources().getColor(R.color.ios7_status_bar);
                        break;
                    case 1:
                        color = activity.getResources().getColor(R.color.ios6_status_bar);
                        break;
                    case 2:
                        color = activity.getResources().getColor(R.color.mesh_status_bar);
                        break;
                    default:
                        return;

                }
                window.setStatusBarColor(color);
            }
        } catch (Exception e) {
            Log.e("Minfo.Log", "setWindowStatusBarColor e=", e);
        }

    }


    /**
     * Builds a dialog with a title, a message and one positive button that only dismisses it.
     */
    public static void showAlertDialog(Context context, String title, String msg) {
        final Dialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(R.string.minfo_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(msg).create();

        alertDialog.show();
        // Styling runs after show() so the framework views that styleDialog looks up by id have
        // already been built in the dialog window.
        AppHelper.styleDialog(alertDialog);
    }


    /**
     * Asks for the keyboard 300 ms later on a Timer thread instead of at once. The task cancels
     * its own Timer after this single run, so the timer's thread ends.
     */
    public static void showSoftKeyboard(final Context context, final View view) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
                timer.cancel();
            }

        }, 300);
    }


    /**
     * Encrypts in place. Each element of the caller's array is replaced by its CipherUtils.encrypt
     * result under InfoApplication.appKey. An empty array is left unchanged.
     */
    public static void encryptAll(String excelContents[]) {
        for (int i = 0; i < excelContents.length; i++) {
            excelContents[i] = CipherUtils.encrypt(excelContents[i], InfoApplication.appKey);
        }
    }


    /**
     * Stores the current epoch milliseconds under the key that getLastCheckUpdateTime reads.
     * apply() writes to disk asynchronously.
     */
    public static void saveCheckUpdateTime() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        settings
                .edit()
                .putLong("last_check_update_time", System.currentTimeMillis())
                .apply();
    }


    /**
     * Seeds the database from the bundled workbook's "table_init" sheet. Each AppInfo row is
     * inserted, and then its excelContents are split into records and inserted into that app's own
     * table. A SQLiteConstraintException for one app is logged, and the loop moves on to the next
     * app. Any IOException from opening the asset goes to the caller.
     */
    public static void importInitialData() throws IOException {
        Application ctx = InfoApplication.getInstance();
        List<AppInfo> appInfos = (List) ExcelHelper.readWorkbook(ctx.getAssets().open("table_init.xls"), "table_init");
        String[] drawbleIds = ctx.getResources().getStringArray(R.array.minfo_icon_ids);
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = appInfos.get(i);
            DebugLog.debug("Minfo.Log", "appInfo name" + appInfo.getAppName());
            // Icons are matched to rows by position: the i-th workbook row gets the i-th entry of
            // minfo_icon_ids. Both must stay in the same order, and the array needs at least as
            // many entries as there are rows.
            appInfo.setIconPath(drawbleIds[i]);

            try {
                InfoDatabase.getInstance().insertAppInfo(appInfo);
                // Column names are queried once per app and reused for every record inserted into
                // that table.
                String[] colNames = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());
                if (StringUtils.hasText(appInfo.getExcelContents())) {
                    // Records are separated by a tab followed by a newline. For example,
                    // "x\ty\t\nz\t\n" gives ["x\ty", "z"], because String.split drops trailing
                    // empty strings.
                    String rows[] = appInfo.getExcelContents().split("\t\n");
                    if (rows.length > 0) {
                        for (String row : rows) {
                            if (StringUtils.hasText(row)) {
                                String[] colValues = row.split("\t");
                                // Records whose first cell is empty are skipped. For example,
                                // "\tb" splits to ["", "b"] and is not inserted.
                                if (colValues.length < 1 || !StringUtils.hasText(colValues[0])) {
                                    continue;
                                }

                                // Only the cell values are encrypted. The generated uuid and
                                // timestamp are added afterwards and stay in plain text.
                                encryptAll(colValues);

                                // Two extra slots hold the generated uuid and timestamp. The cells
                                // are handed to add2NewArray with offset 2, after those slots. For
                                // example, two cells give an array of length 4.
                                String[] ids = createIdArray(colValues.length + 2);
                                StringUtils.add2NewArray(ids, 2, colValues);

                                InfoDatabase.getInstance().insertIntoTable(appInfo.getAppName(), colNames, ids);
                            }
                        }
                    }
                }
            } catch (SQLiteConstraintException sqlE) {
                DebugLog.error("Minfo.Log", "SQLiteConstraintException ", sqlE);
            }
        }

        DebugLog.debug("Minfo.Log", "" + appInfos.size());
    }


    /**
     * Prepares the next occurrence of a periodic reminder. infoUid identifies the record and table
     * is the app's uuid, which is the same value scheduleNextAlarm stores in
     * "activity.record_table". This method only cancels the alarm and updates the stored remind
     * time; arming the next alarm is left to scheduleNextAlarm.
     */
    public static void rescheduleRepeatingAlarm(String infoUid, String table) {

        Intent intentAlarm = new Intent(InfoApplication.getInstance(), AlarmReceiver.class);
        intentAlarm.setAction("receiver.START_ALARM_RECEIVER");
        intentAlarm.putExtra("KEY_ID", infoUid);
        intentAlarm.putExtra("activity.record_table", table);
        DebugLog.debug("Minfo.Log", "infoUid1=" + infoUid + "\ntable=" + table);
        intentAlarm.putExtra("action2", "START_INFO_MONITOR_ACTIVITY");

        // Cancelling comes first and always happens, even when one of the lookups below returns
        // early. So after this call no pending reminder alarm remains.
        cancelAlarm(InfoApplication.getInstance(), intentAlarm);

        AppInfo appInfo = InfoDatabase.getInstance().queryAppByUuid(table);
        if (appInfo == null) {
            return;
        }
        FunctionFile functionFile = InfoDatabase.getInstance().queryFunctionFile(appInfo.getAppName(), infoUid);
        if (functionFile == null) {
            return;
        }


        try {
            // Enum.valueOf throws for a null or unknown name. The outer catch handles that, and
            // the stored time is left unchanged. SINGLE_TIME reminders do not repeat, so they are
            // left as they are.
            RemindPeriod period = RemindPeriod.valueOf(functionFile.getRemindType());
            if (period == null || period == RemindPeriod.SINGLE_TIME) {
                return;
            }

            String newRemindTime;
            String oldRemindTime = functionFile.getRemindTime();

            DebugLog.debug("Minfo.Log", "remind old time::" + oldRemindTime);
            // For lunar reminders the stored solar time is turned into its lunar form before the
            // period is added, and turned back into solar afterwards. That way the step is counted
            // in the lunar calendar.
            if (functionFile.isLunar()) {
                oldRemindTime = LunarUtils.solarToLunar(functionFile.getRemindTime());
                DebugLog.debug("Minfo.Log", "lunar remind old time::" + oldRemindTime);
            }
            Calendar calAlarm = Calendar.getInstance();
            // The stored time must match "yyyy-MM-dd HH:mm". A parse failure lands in the catch
            // below, before anything is written.
            calAlarm.setTimeInMillis(DateUtils.parse(oldRemindTime, "yyyy-MM-dd HH:mm").getTime());
            DebugLog.debug("Minfo.Log", "remind type::" + functionFile.getRemindType());


            // Steps are one day, seven days, one month or one year. Calendar.add clamps the day of
            // month: a time on day 31 plus one month lands on the last day of a 30-day month,
            // keeping the same hour and minute.
            switch (period) {
                case DAY_PERIOD:
                    calAlarm.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                case WEEK_PERIOD:
                    calAlarm.add(Calendar.DAY_OF_YEAR, 7);
                    break;
                case MONTH_PERIOD:
                    calAlarm.add(Calendar.MONTH, 1);
                    break;
                case YEAR_PERIOD:
                    calAlarm.add(Calendar.YEAR, 1);
                    break;
                default:
                    break;
            }
            newRemindTime = DateUtils.format(calAlarm.getTime(), "yyyy-MM-dd HH:mm");
            if (functionFile.isLunar()) {
                newRemindTime = LunarUtils.lunarToSolar(newRemindTime);
                DebugLog.debug("Minfo.Log", "lunar remind new time::" + oldRemindTime);
            }
            functionFile.setRemindTime(newRemindTime);
            DebugLog.debug("Minfo.Log", "new remind time::" + functionFile.getRemindTime());

            // The database is written only if every earlier step succeeded. Any exception above
            // skips this write.
            InfoDatabase.getInstance().updateFunctionFile(functionFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 取消闹钟.
     */
    public static void cancelAlarm(Context context, Intent intent) {
        // AlarmManager.cancel matches alarms by Intent.filterEquals, which ignores extras. With
        // request code 0 and the same action and receiver, this cancels the alarm set by setAlarm
        // for any reminder. The context argument is used only to get the AlarmManager.
        DebugLog.debug("Minfo.Log", "cancleAlarmManager to start!");
        PendingIntent sender = PendingIntent.getBroadcast(InfoApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * Writes the app's data to SD_ROOT_PATH + "/miInfoExport/" + app name + formatted timestamp +
     * ".xls". For app "Cards" and a stamp S, the file is ".../miInfoExport/CardsS.xls". The
     * directory is created first, under the same root. Any exception returns false instead of
     * propagating.
     */
    public static boolean exportInfo(AppInfo appInfo) {
        try {
            String path = InfoConstants.SD_ROOT_PATH + "/miInfoExport/" + appInfo.getAppName() + DateUtils.formatForFileName(new Date()) + ".xls";
            DirectoryUtils.createDirectory("/miInfoExport");
            ExcelHelper.writeWorkbook(path, appInfo);

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Returns the shared map itself, not a copy. Callers that iterate over it must synchronize on
     * it, as Collections.synchronizedMap requires.
     */
    public static Map<String, ConfigDTO> getConfigCache() {
        return configCache;
    }


    /**
     * Reads a static int field by reflection, even a non-public one. It returns 0 when the class
     * or field is missing or the read fails for any reason. That is why callers treat only values
     * above 0 as found ids.
     */
    private static int getStaticIntField(String clsName, String fieldName) {
        int id = 0;
        try {
            Class rCls = Class.forName(clsName);
            Field field = rCls.getDeclaredField(fieldName);
            field.setAccessible(true);
            id = field.getInt(null);
        } catch (Exception e) {
        }
        return id;
    }


    /**
     * Returns 0 if saveCheckUpdateTime has never run.
     */
    public static long getLastCheckUpdateTime() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        return settings.getLong("last_check_update_time", 0);
    }


    /**
     * Returns an empty string until saveQuestion has stored a first question.
     */
    public static String getQuestion1() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        return settings.getString("QUESTION1", "");
    }


    /**
     * Returns an empty string until saveQuestion has taken its second-question branch.
     */
    public static String getQuestion2() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        return settings.getString("QUESTION2", "");
    }


    /**
     * Only themes 0 and 1 have their own colour resource. Any other theme id returns the initial
     * value unchanged.
     */
    public static int getDialogColorRes() {
        int colorId = 2130968619;
        int themeId = InfoApplication.getThemeId();
        switch (themeId) {
            case 0:
                colorId = R.color.ios7_green_50;
                break;
            case 1:
                colorId = R.color.ios6_blue_value;
                break;
            default:
                break;

        }
        return colorId;
    }


    /**
     * Returns false until markPrivacyTipShown has run.
     */
    public static boolean isPrivacyTipShown() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        return settings.getBoolean("SHOW_PRIVACY_TIP", false);
    }


    /**
     * Hides the keyboard at once, using the view's window token. This differs from the delayed
     * showSoftKeyboard.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Fetches configs on a new thread, so the request never runs on the caller's thread. The
     * request carries three empty security fields. A non-empty result is parsed as a JSON array of
     * ConfigDTO, and each entry is stored under its type. Types missing from the response keep any
     * earlier cached value.
     */
    public static void loadConfigs() {
        new Thread() {
            @Override
            public void run() {
                SecurityDTO securityDTO = new SecurityDTO();
                securityDTO.setSecField("");
                securityDTO.setInfoField("");
                securityDTO.setOtherField("");

                ResultBlockDTO result = UserRequest.request4Configs(securityDTO);
                Log.d("Minfo.Log", "initConfig=" + result);
                if (StringUtils.hasText(result.getResultField())) {
                    List<ConfigDTO> configDTOS = JSON.parseArray(result.getResultField().toString(), ConfigDTO.class);
                    Log.d("Minfo.Log", "configDTOS=" + configDTOS);
                    for (ConfigDTO configDTO : configDTOS) {
                        configCache.put(configDTO.getType(), configDTO);
                    }
                }

            }
        }.start();
    }


    /**
     * Slot 0 holds a random UUID and slot 1 the current epoch milliseconds as a decimal string.
     * The remaining slots stay null for the caller to fill. For example, size 4 gives [uuid,
     * millis, null, null]. A size below 2 throws ArrayIndexOutOfBoundsException.
     */
    public static String[] createIdArray(int size) {
        String ids[] = new String[size];
        ids[0] = UUID.randomUUID().toString();
        ids[1] = System.currentTimeMillis() + "";

        return ids;
    }


    /**
     * Arms a one-shot RTC_WAKEUP alarm at an absolute epoch-millisecond time. The PendingIntent
     * uses request code 0 with FLAG_UPDATE_CURRENT, so a later call with a matching intent
     * replaces the earlier extras. AlarmManager.set also replaces an alarm already armed with that
     * PendingIntent, so only one reminder alarm is pending at a time.
     */
    public static void setAlarm(Context context, Intent intent, long triggerAtTime) {
        DebugLog.debug("Minfo.Log", "invokeTimerPOIService wac called..");
        PendingIntent sender = null;
        try {
            sender = PendingIntent.getBroadcast(InfoApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            DebugLog.error("Minfo.Log", "failed to start!", e);
        }
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    }


    /**
     * Checks only the language code of the default locale. "zh" returns true, whatever the
     * country.
     */
    public static boolean isChineseLanguage() {
        String language = Locale.getDefault().getLanguage();
        Log.d("Minfo.Log", "language=" + language);
        return language.endsWith("zh");
    }


    /**
     * Returns false when there is no active network. Only an active network of type WIFI counts as
     * true.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager conMgr  = (ConnectivityManager) InfoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return  activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

    }


    public static void shareImage(Context ctx, File toShare) {
        Uri imageUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(ctx, "com.velvador.minfo.fileprovider", toShare);
        } else {
            imageUri = Uri.fromFile(toShare);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        ctx.startActivity(Intent.createChooser(shareIntent, "Share"));
    }


    public static void shareFile(Context ctx, File toShare) {
        Uri imageUri;
        Intent shareIntent = new Intent();
        shareIntent.setType("*/*");
        imageUri = Uri.fromFile(toShare);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String path = toShare.getAbsolutePath();
            Cursor cursor = null;
            try {
                imageUri = MediaStore.Files.getContentUri("external");
                String selection = MediaStore.Files.FileColumns.DATA + "= ?";
                cursor = ctx.getContentResolver().query(imageUri, null, selection, new String[]{path}, null);
                int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int mimeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                int contentIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                Log.d("Minfo.Log", "Cursor:" + cursor.getCount());
                if (cursor.getCount() < 1) {
                    imageUri = FileProvider.getUriForFile(ctx, "com.velvador.minfo.fileprovider", toShare);
                } else {
                    // For a single matching row with _ID 42, the type becomes that row's MIME
                    // type, and the URI becomes the external files collection URI ending in "/42".
                    while (cursor.getCount() > 0 && cursor.moveToNext()) {
                        String dataStr = cursor.getString(contentIdx);
                        int id = cursor.getInt(idIdx);
                        String minType = cursor.getString(mimeIdx);
                        shareIntent.setType(minType);
                        Log.d("Minfo.Log", "path:" + dataStr + "\nid=" + id + " minType=" + minType + "\nfile=" + toShare.getAbsolutePath());


                        imageUri = ContentUris.withAppendedId(imageUri, id);
                    }
                }

            } catch (Exception e) {
                imageUri = FileProvider.getUriForFile(ctx, "com.velvador.minfo.fileprovider", toShare);
                Log.d("Minfo.Log", "originalShareZip ex:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }


        Log.d("Minfo.Log", "uri=" + imageUri);

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        ctx.startActivity(shareIntent);
    }


    /**
     * 将bitmap保存为bitmapFile文件
     */
    public static File saveBitmapToFile(Bitmap bitmap, String file) {
        // Creates the parent directories and an empty file if the path does not exist yet.
        // FileOutputStream then truncates and rewrites it. PNG is lossless, so the quality value
        // 90 is ignored. Any failure is logged and the method returns null instead of the File.
        try {
            Log.d("Minfo.Log", "dir=" + file);
            File _file = new File(file);

            if (!_file.exists()) {
                _file.getParentFile().mkdirs();
                _file.createNewFile();
            }


            FileOutputStream fos = new FileOutputStream(_file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            return _file;
        } catch (FileNotFoundException e) {
            Log.e("Minfo.Log", "FileNotFoundException e=", e);
        } catch (Exception e) {
            Log.e("Minfo.Log", "Exception e=", e);
        }

        return null;
    }


    /**
     * Themes 0, 1 and 2 all get the same button background. Any other theme leaves the button
     * unchanged.
     */
    private static void applyButtonStyle(Button button) {
        int themeId = InfoApplication.getThemeId();
        switch (themeId) {
            case 0:
            case 1:
            case 2:
                button.setBackgroundResource(R.drawable.style_ios6_btn_bg_state);
                break;
            default:
                break;
        }
    }


    /**
     * A null dialog is a no-op. Framework view ids come from com.android.internal.R$id by
     * reflection. Each part is restyled only when its id is found (above 0) and the view exists in
     * this window, so missing parts are skipped without error. Finally the dialog window is pinned
     * to the bottom of the screen at full width.
     */
    public static void styleDialog(Dialog alertDialog) {
        InfoApplication.getInstance();

        if (alertDialog != null) {
            Window alertDialogWindow = alertDialog.getWindow();

            //set alert dialog background color
            Context dialogContext = alertDialog.getContext();
            Resources resources = dialogContext.getResources();
            // parentPanel gets the app's dialog background colour.
            int parentPanelId = getStaticIntField("com.android.internal.R$id", "parentPanel");
            if (parentPanelId > 0) {
                View parentPanel = alertDialogWindow.findViewById(parentPanelId);
                if (parentPanel != null) {
                    parentPanel.setBackgroundColor(resources.getColor(R.color.minfo_dialog_bg));
                }
            }

            // titleDivider gets the app's divider height and grey line colour.
            int titleDividerId = getStaticIntField("com.android.internal.R$id", "titleDivider");
            if (titleDividerId > 0) {
                View titleDivider = alertDialogWindow.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.getLayoutParams().height = resources.getDimensionPixelSize(R.dimen.div_title_line_height);
                    titleDivider.setBackgroundColor(resources.getColor(R.color.grey_line_color));
                }
            }


            // titleDividerTop is made transparent.
            int titleDividerTopId = getStaticIntField("com.android.internal.R$id", "titleDividerTop");
            if (titleDividerTopId > 0) {
                View titleDividerTop = alertDialogWindow.findViewById(titleDividerTopId);
                if (titleDividerTop != null) {
                    titleDividerTop.setBackgroundColor(resources.getColor(android.R.color.transparent));
                }
            }

            // alertTitle gets the app's title colour, but only if the view is a TextView.
            int alertTitleId = getStaticIntField("com.android.internal.R$id", "alertTitle");
            if (alertTitleId > 0) {
                View topPanel = alertDialogWindow.findViewById(alertTitleId);
                if (topPanel != null && (topPanel instanceof TextView)) {
                    ((TextView) topPanel).setTextColor(resources.getColor(R.color.minfo_alert_title));
                }
            }

            // getDimensionPixelSize already converts to pixels, which is why the text sizes below
            // use COMPLEX_UNIT_PX and are not scaled a second time.
            float dialogBtnTextSize = resources.getDimensionPixelSize(R.dimen.dialog_btn_text_size);
            int dialogBtnHeight = resources.getDimensionPixelSize(R.dimen.dialog_btn_height);


            // android.R.id.button1, button2 and button3 are the positive, negative and neutral
            // buttons. Each one present gets the same height, width, text size, colour and themed
            // background.
            View positiveButton = alertDialogWindow.findViewById(android.R.id.button1);

            if (positiveButton != null) {
                if (positiveButton instanceof Button) {
                    Button button = (Button) positiveButton;
                    button.setMinimumHeight(1);
                    button.setHeight(1);
                    button.setMinHeight(dialogBtnHeight);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogBtnTextSize);
                    button.setTextColor(resources.getColor(R.color.minfo_button_text_color));
                    button.setWidth(1);
                    button.setMinWidth(dialogBtnHeight);
                    applyButtonStyle(button);

                }

            }


            View negativeButton = alertDialogWindow.findViewById(android.R.id.button2);

            if (negativeButton != null) {
                if (negativeButton instanceof Button) {
                    Button button = (Button) negativeButton;
                    button.setMinimumHeight(1);
                    button.setHeight(1);
                    button.setMinHeight(dialogBtnHeight);
                    applyButtonStyle(button);
                    button.setTextColor(resources.getColor(R.color.minfo_button_text_color));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogBtnTextSize);
                    button.setWidth(1);
                    button.setMinWidth(dialogBtnHeight);
                }

            }


            View neutralButton = alertDialogWindow.findViewById(android.R.id.button3);

            if (neutralButton != null) {
                if (neutralButton instanceof Button) {
                    Button button = (Button) neutralButton;
                    button.setMinimumHeight(1);
                    button.setHeight(1);
                    button.setMinHeight(dialogBtnHeight);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogBtnTextSize);
                    button.setTextColor(resources.getColor(R.color.minfo_button_text_color));
                    button.setWidth(1);
                    applyButtonStyle(button);
                    button.setMinWidth(dialogBtnHeight);


                }

            }


            // The icon is resized to a square, using dialog_icon_width for both sides.
            int iconId = getStaticIntField("com.android.internal.R$id", "icon");
            if (iconId > 0) {
                View icon = alertDialogWindow.findViewById(iconId);
                if (icon != null && icon instanceof ImageView) {
                    int iconWidth = resources.getDimensionPixelSize(R.dimen.dialog_icon_width);
                    icon.getLayoutParams().height = iconWidth;
                    icon.getLayoutParams().width = iconWidth;
                }

            }

            // The message text gets the app's text size, is centred vertically and gets a minimum
            // height of dialog_icon_height.
            int messageId = getStaticIntField("com.android.internal.R$id", "message");

            if (messageId > 0) {
                View message = alertDialogWindow.findViewById(messageId);
                if (message != null && message instanceof TextView) {
                    float textSize = resources.getDimensionPixelSize(R.dimen.dialog_text_size);
                    ((TextView) message).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    ((TextView) message).setGravity(Gravity.CENTER_VERTICAL);
                    ((TextView) message).setMinHeight(resources.getDimensionPixelSize(R.dimen.dialog_icon_height));
                }

            }


            int titleHeight = resources.getDimensionPixelSize(R.dimen.dialog_title_height);
            // title_template gets a minimum height of dialog_title_height.
            int titleTemplateId = getStaticIntField("com.android.internal.R$id", "title_template");
            if (titleTemplateId > 0) {
                View titleTemplate = alertDialogWindow.findViewById(titleTemplateId);
                if (titleTemplate != null) {
                    titleTemplate.setMinimumHeight(titleHeight);
                }

            }

            // The parent whose margins are cleared below comes from the first panel found, checked
            // in order: topPanel, contentPanel, customPanel, buttonPanel. Its layout params are
            // cast to MarginLayoutParams.
            ViewParent parent = null;
            // topPanel, contentPanel and customPanel each get the dialog background colour and
            // zero padding.
            int topPanelId = getStaticIntField("com.android.internal.R$id", "topPanel");
            if (topPanelId > 0) {
                View topPanel = alertDialogWindow.findViewById(topPanelId);
                if (topPanel != null) {
                    parent = topPanel.getParent();
                    topPanel.setBackgroundColor(resources.getColor(R.color.minfo_dialog_bg));
                    topPanel.setPadding(0, 0, 0, 0);
                }
            }

            int contentPanelId = getStaticIntField("com.android.internal.R$id", "contentPanel");
            if (contentPanelId > 0) {
                View contentPanel = alertDialogWindow.findViewById(contentPanelId);
                if (contentPanel != null) {
                    if (parent == null) {
                        parent = contentPanel.getParent();
                    }

                    contentPanel.setBackgroundColor(resources.getColor(R.color.minfo_dialog_bg));
                    contentPanel.setPadding(0, 0, 0, 0);
                }
            }


            int customPanelId = getStaticIntField("com.android.internal.R$id", "customPanel");
            if (customPanelId > 0) {
                View customPanel = alertDialogWindow.findViewById(customPanelId);
                if (customPanel != null) {
                    if (parent == null) {
                        parent = customPanel.getParent();
                    }

                    customPanel.setBackgroundColor(resources.getColor(R.color.minfo_dialog_bg));
                    customPanel.setPadding(0, 0, 0, 0);
                }
            }


            // buttonPanel has its dividers turned off, gets the button-bar background and vertical
            // centring, and has 10 px of padding on the left and right.
            int buttonPanelId = getStaticIntField("com.android.internal.R$id", "buttonPanel");

            if (buttonPanelId > 0) {
                View buttonPanel = alertDialogWindow.findViewById(buttonPanelId);
                if (buttonPanel != null) {
                    if (parent == null) {
                        parent = buttonPanel.getParent();
                    }
                    LinearLayout buttonContainer = ((LinearLayout) buttonPanel);
                    buttonContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                    buttonPanel.setBackgroundResource(R.drawable.button_bar_bg);
                    buttonContainer.setGravity(Gravity.CENTER_VERTICAL);
                    buttonPanel.setPadding(10, 0, 10, 0);
                }
            }

            if (parent != null && (parent instanceof ViewGroup)) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ((ViewGroup) parent).getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, 0);
            }

            // Anchored at the bottom with MATCH_PARENT width and WRAP_CONTENT height, and the
            // decor padding removed, the dialog spans the screen from edge to edge.
            alertDialogWindow.setGravity(Gravity.BOTTOM);
            alertDialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = alertDialogWindow.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            alertDialogWindow.setAttributes(layoutParams);

        }
    }

    /**
     * Arms an alarm for the reminder returned by queryNextFunctionFile. It returns without arming
     * anything when there is no reminder, when its time is already past, or when its app cannot be
     * found. Callers must handle the declared ParseException.
     */
    public static void scheduleNextAlarm() throws ParseException {
        FunctionFile functionFile = InfoDatabase.getInstance().queryNextFunctionFile();

        if (functionFile == null) {
            return;
        }

        long alarmTime = DateUtils.parse(functionFile.getRemindTime(), "yyyy-MM-dd HH:mm").getTime();
        if (alarmTime < System.currentTimeMillis()) {
            return;
        }
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.setTimeInMillis(DateUtils.parse(functionFile.getRemindTime(), "yyyy-MM-dd HH:mm").getTime());
        Intent intentAlarm = new Intent(InfoApplication.getInstance(), AlarmReceiver.class);
        intentAlarm.setAction("receiver.START_ALARM_RECEIVER");
        intentAlarm.putExtra("KEY_ID", functionFile.getInfoUuid());

        Domain domain = InfoDatabase.getInstance().queryAppByName(functionFile.getAppName());
        if (domain == null) {
            return;
        }
        // The table extra is the app's uuid. rescheduleRepeatingAlarm later receives it as its
        // table argument and resolves it with queryAppByUuid.
        intentAlarm.putExtra("activity.record_table", domain.getUuid());
        DebugLog.debug("Minfo.Log", "infoUid1=" + functionFile.getInfoUuid() + "\ntable=" + domain.getUuid() + " new alrm::" + functionFile.getRemindTime());
        intentAlarm.putExtra("action2", "START_INFO_MONITOR_ACTIVITY");
        setAlarm(InfoApplication.getInstance(), intentAlarm, alarmTime);

    }


    /**
     * Holds two questions. If oldQuestion is non-empty and equals the stored QUESTION1, the new
     * text goes to QUESTION2; otherwise it overwrites QUESTION1. For example, with QUESTION1 "A",
     * saveQuestion("B", "A") sets QUESTION2 to "B", and saveQuestion("C", "") replaces QUESTION1
     * with "C". commit() writes synchronously.
     */
    public static void saveQuestion(String question, String oldQuestion) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        String savedQuestion = settings.getString("QUESTION1", "");    // save latest questions
        if (StringUtils.hasText(oldQuestion) && oldQuestion.equals(savedQuestion)) {
            settings.edit().putString("QUESTION2", question).commit();
        } else {
            settings.edit().putString("QUESTION1", question).commit();
        }
    }

    /**
     * Sets the flag that isPrivacyTipShown reads. Nothing here clears it again.
     */
    public static void markPrivacyTipShown() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getInstance());
        settings.edit().putBoolean("SHOW_PRIVACY_TIP", true).apply();
    }

}
