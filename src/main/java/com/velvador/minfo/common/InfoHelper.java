/*
 * Static helpers for the app. They schedule and cancel one reminder alarm at a time and move
 * recurring reminder times forward in the database. They also restyle stock AlertDialogs and apply
 * the three colour themes, and they seed the app tables from a bundled spreadsheet. The rest
 * covers sharing files, saving bitmaps, toggling the soft keyboard, a few SharedPreferences flags,
 * and loading server configs in the background. The alarm methods depend on each other:
 * setNewAlarm, invokeAlarm, cancleAlarm and cancel8UpdateAlarm build the same receiver Intent and
 * request code, so a later call replaces or cancels the earlier alarm. Static state is limited to
 * the theme-dependent search background and the config map.
 */
package com.velvador.minfo.common;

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
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.http.UserRequest;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.db.DatabaseManager;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.dto.ConfigDTO;
import com.velvador.minfo.main.AlarmReceiver;
import com.velvador.minfo.timeselector.LunarCalendar;
import com.velvador.minfo.timeselector.PeriodEnum;
import com.velvador.minfo.utils.EnDecryptUtils;
import com.velvador.minfo.utils.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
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

public class InfoHelper {

    /**
     * Log tag shared by this class and its callers; LogMi and Log calls below both use it.
     */
    public final static String COMMON_TAG = "Minfo.Log";
    /**
     * Keys into the default SharedPreferences; the question keys are read and written only through
     * getQuestion1, getQuestion2 and setNewQuestion.
     */
    private static final String PRIVACY_TIP = "SHOW_PRIVACY_TIP";
    private static final String LAST_CHECK_UPDATE_TIME = "last_check_update_time";
    private static final String QUESTION1 = "QUESTION1";
    private static final String QUESTION2 = "QUESTION2";

    /**
     * Drawable resource id chosen by setTheme. It stays 0 until setTheme runs with theme id 0, 1
     * or 2, and keeps its previous value for any other id.
     */
    private static int searchViewBg = 0;

    /**
     * Filled from the background thread started by initConfig and read from callers' threads,
     * hence the synchronized wrapper. Entries are keyed by ConfigDTO type, so a later config with
     * the same type replaces the earlier one.
     */
    private static final Map<String, ConfigDTO> appConfigs = Collections.synchronizedMap(new HashMap<String, ConfigDTO>());

    /**
     * Encrypts in place: each element of the caller's array is replaced by its 3DES form under the
     * application key. appTableInit relies on this to encrypt a row's cells before inserting them.
     */
    public static void toEncrypedStrings(String[] strings){
        for (int i = 0; i < strings.length; i++) {
            strings[i] = EnDecryptUtils.get3DESEncrypt(strings[i], InfoApplication.TESTUSER_XYZ_ABC);
        }
    }

    /**
     * The export path is SD_PATH plus "/miInfoExport/", then the app name, the current date string
     * and ".xls". An app named "Notes" gives ".../miInfoExport/Notes<date>.xls". Any exception
     * from directory creation or writing is logged and reported as false; true means writeExcel
     * returned normally.
     */
    public static boolean excelOutput(AppInfo appInfo) {
        boolean ret = false;
        try {
            String dir = "/miInfoExport";
            String fileName = InfoConstants.SD_PATH + dir + "/" + appInfo.getAppName() + TimeUtils.getDateForString(new Date()) + ".xls";
            // The directory must exist before writeExcel opens the file inside it.
            StorageHelper.createDirInSDCard(dir);
            ExcelUtils.writeExcel(fileName, appInfo);
            ret = true;
        } catch (Exception e) {
            Log.e("Minfo.Log", "excelOutput e ", e);
        }
        return ret;
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before
     * creating a new one. The alarm is one-shot RTC_WAKEUP at the calendar's wall-clock time.
     */
    public static void setAlarm(Calendar c, Intent intent) {
        PendingIntent sender = PendingIntent.getBroadcast(InfoApplication.getDefaultContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) InfoApplication.getDefaultContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
    }

    /**
     * size must be at least 2, or the second assignment throws ArrayIndexOutOfBoundsException.
     * Slot 0 gets a fresh random UUID and slot 1 the current epoch millis as text; the remaining
     * slots stay null for the caller to fill, as appTableInit does from index 2.
     */
    public static String[] initPrimitiveTableDatas(int size) {
        String[] values = new String[size];
        values[0] = UUID.randomUUID().toString();
        values[1] = System.currentTimeMillis() + "";
        return values;
    }

    /**
     * Schedules the single reminder alarm for the database's nearest reminder. Nothing is
     * scheduled when there is no reminder, when its time is already past, or when no app matches
     * its app name. Database and parse failures propagate through the declared Exception.
     */
    public static void setNewAlarm() throws Exception {
        FunctionFile ffiles = DatabaseManager.getInstance().fetchNearestFFiles();
        if (ffiles != null) {
            long remindTime = TimeUtils.getDateForDate(ffiles.getRemindTime(), "yyyy-MM-dd HH:mm").getTime();
            // A time equal to now is still scheduled; any earlier time is dropped silently.
            if(remindTime >= System.currentTimeMillis()) {

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(TimeUtils.getDateForDate(ffiles.getRemindTime(), "yyyy-MM-dd HH:mm").getTime());
                // Alarm PendingIntents match on action and component, not extras. With request
                // code 0 here and in cancleAlarm, every reminder alarm is the same PendingIntent,
                // so scheduling one replaces the previous one.
                Intent intent = new Intent(InfoApplication.getDefaultContext(), AlarmReceiver.class);
                intent.setAction("receiver.START_ALARM_RECEIVER");
                intent.putExtra("KEY_ID", ffiles.getInfoUuid());

                AppInfo appInfo = DatabaseManager.getInstance().fetchAppByName(ffiles.getAppName());
                if (appInfo != null) {
                    // The table extra holds the app's uuid; cancel8UpdateAlarm later looks the app
                    // up by this value.
                    intent.putExtra("activity.record_table", appInfo.getUuid());

                    LogMi.i(COMMON_TAG, "infoUid1=" + ffiles.getInfoUuid() + "\ntable=" + appInfo.getUuid() + " new alrm::" + ffiles.getRemindTime());
                    intent.putExtra("action2", "START_INFO_MONITOR_ACTIVITY");
                    // remindTime was parsed above; the Calendar built just before is not what sets
                    // the alarm.
                    invokeAlarm(InfoApplication.getDefaultContext(), intent, remindTime);
                }
            }
        }
    }

    /**
     * Cancels the reminder alarm, then advances a recurring reminder's stored time by one period
     * and saves it. It schedules nothing itself; setNewAlarm reads the stored times to pick the
     * next alarm. SINGLE_TIME reminders, unknown apps and missing records leave the database
     * unchanged.
     */
    public static void cancel8UpdateAlarm(String infoUid, String tableName) {
        Intent intent = new Intent(InfoApplication.getDefaultContext(), AlarmReceiver.class);
        intent.setAction("receiver.START_ALARM_RECEIVER");
        intent.putExtra("KEY_ID", infoUid);
        intent.putExtra("activity.record_table", tableName);

        LogMi.i(COMMON_TAG, "infoUid1=" + infoUid + "\ntable=" + tableName);
        intent.putExtra("action2", "START_INFO_MONITOR_ACTIVITY");
        // The rebuilt Intent has the same action and component as the scheduled one, so the cancel
        // matches regardless of the extras.
        cancleAlarm(InfoApplication.getDefaultContext(), intent);

        // tableName is an app uuid, matching the "activity.record_table" extra put by setNewAlarm.
        AppInfo appInfo = DatabaseManager.getInstance().fetchAppByUuid(tableName);
        if (appInfo != null) {
            FunctionFile functionFile = DatabaseManager.getInstance().fetchFFiles(appInfo.getAppName(), infoUid);
            if (functionFile != null) {
                try {
                    // valueOf throws for an unknown or null remind type; the catch below swallows
                    // it and the record keeps its old time.
                    PeriodEnum periodEnum = PeriodEnum.valueOf(functionFile.getRemindType());
                    if (periodEnum != null && periodEnum != PeriodEnum.SINGLE_TIME) {
                        String oldFormatTime = functionFile.getRemindTime();
                        LogMi.i(COMMON_TAG, "remind old time::" + oldFormatTime);
                        // Lunar reminders are stepped in the lunar calendar: the solar time is
                        // converted to lunar, the period is added, and the result is converted
                        // back to solar below.
                        if(functionFile.isLunar()){
                            oldFormatTime = LunarCalendar.solarToLunar(functionFile.getRemindTime());
                            LogMi.i(COMMON_TAG, "lunar remind old time::" + oldFormatTime);
                        }
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(TimeUtils.getDateForDate(oldFormatTime, "yyyy-MM-dd HH:mm").getTime());
                        LogMi.i(COMMON_TAG, "remind type::" + functionFile.getRemindType());
                        // DAY_PERIOD on a 08:30 time gives 08:30 the next day, and WEEK_PERIOD
                        // adds seven days. MONTH_PERIOD from the 31st lands on the next month's
                        // last day because Calendar.add clamps the day of month. Any enum value
                        // without a case leaves the time unchanged.
                        switch (periodEnum) {
                            case DAY_PERIOD:
                                c.add(Calendar.DAY_OF_YEAR, 1);
                                break;
                            case WEEK_PERIOD:
                                c.add(Calendar.DAY_OF_YEAR, 7);
                                break;
                            case MONTH_PERIOD:
                                c.add(Calendar.MONTH, 1);
                                break;
                            case YEAR_PERIOD:
                                c.add(Calendar.YEAR, 1);
                                break;
                        }
                        // The stored time must keep the "yyyy-MM-dd HH:mm" pattern, because
                        // setNewAlarm parses it with the same pattern.
                        String newFormatTime = TimeUtils.getDateForString(c.getTime(), "yyyy-MM-dd HH:mm");
                        if(functionFile.isLunar()){
                            newFormatTime = LunarCalendar.lunarToSolar(newFormatTime);
                            LogMi.i(COMMON_TAG, "lunar remind new time::" + oldFormatTime);
                        }
                        functionFile.setRemindTime(newFormatTime);
                        LogMi.i(COMMON_TAG, "new remind time::" + functionFile.getRemindTime());
                        // Only this write persists the new time; an exception before it leaves the
                        // stored reminder as it was.
                        DatabaseManager.getInstance().updateFFiles(functionFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and swaps in this Intent's
     * extras. AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so at most
     * one reminder alarm is pending. ctx supplies only the AlarmManager; the PendingIntent always
     * uses the application context.
     */
    public static void invokeAlarm(Context ctx, Intent intent, long time) {
        LogMi.i(COMMON_TAG, "invokeTimerPOIService wac called..");
        PendingIntent sender = null;
        try {
            sender = PendingIntent.getBroadcast(InfoApplication.getDefaultContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            LogMi.e(COMMON_TAG, "failed to start!", e);
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

    /**
     * The PendingIntent is rebuilt with the same request code and flag so it equals the scheduled
     * one. If none exists, getBroadcast creates one and the cancel has nothing to remove.
     */
    public static void cancleAlarm(Context ctx, Intent intent) {
        LogMi.i(COMMON_TAG, "cancleAlarmManager to start!");
        PendingIntent sender = PendingIntent.getBroadcast(InfoApplication.getDefaultContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * Call it only after dialog.show(), as showSimpleDialog does, because the framework views
     * looked up here exist only once the dialog is shown. Each internal id is read by reflection,
     * and a missing id comes back as 0 and its block is skipped. The result is a full-width dialog
     * pinned to the bottom, with white panels, a themed button bar and fixed text sizes.
     */
    public static void setCustomAlertDialogStyle(Dialog dialog) {
        InfoApplication.getDefaultContext();
        if (dialog != null) {
            Window window = dialog.getWindow();
            Resources resources = dialog.getContext().getResources();

            // Ids from com.android.internal.R$id are not public API, so every lookup is guarded by
            // id > 0 and a null view check.
            int id = getClassVarInt("com.android.internal.R$id", "parentPanel");
            if (id > 0) {
                View view = window.findViewById(id);
                if (view != null) {
                    view.setBackgroundColor(resources.getColor(R.color.white));
                }
            }

            id = getClassVarInt("com.android.internal.R$id", "titleDivider");
            if (id > 0) {
                View view = window.findViewById(id);
                if (view != null) {
                    view.getLayoutParams().height = resources.getDimensionPixelSize(R.dimen.dialog_title_divider);
                    view.setBackgroundColor(resources.getColor(R.color.grey));
                }
            }
            id = getClassVarInt("com.android.internal.R$id", "titleDividerTop");
            if (id > 0) {
                View view = window.findViewById(id);
                if (view != null) {
                    view.setBackgroundColor(resources.getColor(android.R.color.transparent));
                }
            }

            id = getClassVarInt("com.android.internal.R$id", "alertTitle");
            if (id > 0) {
                View view = window.findViewById(id);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setTextColor(resources.getColor(R.color.dialog_title_color));
                }
            }
            // All three standard buttons (positive, negative, neutral) get the same text size,
            // colour and themed background. Their minimum height comes from btn_height, and the
            // same value is reused as minimum width.
            float topTextSize = resources.getDimensionPixelSize(R.dimen.text_size_18dp);
            int minBtnHeight = resources.getDimensionPixelSize(R.dimen.btn_height);
            View view = window.findViewById(android.R.id.button1);
            if (view != null && view instanceof Button) {
                ((Button) view).setMinimumHeight(1);
                ((Button) view).setHeight(1);
                ((Button) view).setMinHeight(minBtnHeight);
                ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                ((Button) view).setTextColor(resources.getColor(R.color.black_90));
                ((Button) view).setWidth(1);
                ((Button) view).setMinWidth(minBtnHeight);
                setButtonBgByTheme(((Button) view));
            }
            view = window.findViewById(android.R.id.button2);
            if (view != null && view instanceof Button) {
                ((Button) view).setMinimumHeight(1);
                ((Button) view).setHeight(1);
                ((Button) view).setMinHeight(minBtnHeight);
                setButtonBgByTheme(((Button) view));
                ((Button) view).setTextColor(resources.getColor(R.color.black_90));
                ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                ((Button) view).setWidth(1);
                ((Button) view).setMinWidth(minBtnHeight);
            }
            view = window.findViewById(android.R.id.button3);
            if (view != null && view instanceof Button) {
                ((Button) view).setMinimumHeight(1);
                ((Button) view).setHeight(1);
                ((Button) view).setMinHeight(minBtnHeight);
                ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                ((Button) view).setTextColor(resources.getColor(R.color.black_90));
                ((Button) view).setWidth(1);
                setButtonBgByTheme(((Button) view));
                ((Button) view).setMinWidth(minBtnHeight);
            }

            // The icon is forced to a square of dialog_icon_size on both sides.
            id = getClassVarInt("com.android.internal.R$id", "icon");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null && view instanceof ImageView) {
                    int iconSize = resources.getDimensionPixelSize(R.dimen.dialog_icon_size);
                    view.getLayoutParams().height = iconSize;
                    view.getLayoutParams().width = iconSize;
                }
            }

            id = getClassVarInt("com.android.internal.R$id", "message");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null && view instanceof TextView) {
                    // topTextSize is reused here with the smaller 16dp dimension for the message
                    // body.
                    topTextSize = resources.getDimensionPixelSize(R.dimen.text_size_16dp);
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);
                    ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
                    ((TextView) view).setMinHeight(resources.getDimensionPixelSize(R.dimen.dialog_msg_height));
                }
            }

            // The title template only gets a minimum height; its content is untouched.
            int titleHeight = resources.getDimensionPixelSize(R.dimen.dialog_title_height);
            id = getClassVarInt("com.android.internal.R$id", "title_template");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null) {
                    view.setMinimumHeight(titleHeight);
                }
            }
            // panelAll becomes the parent of the first panel found among top, content, custom and
            // button panels; later panels do not overwrite it. Its margins are cleared below so
            // the panels reach the dialog edges.
            ViewParent panelAll = null;
            id = getClassVarInt("com.android.internal.R$id", "topPanel");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null) {
                    if (panelAll == null) panelAll = view.getParent();
                    view.setBackgroundColor(resources.getColor(R.color.white));
                    view.setPadding(0, 0, 0, 0);
                }
            }

            id = getClassVarInt("com.android.internal.R$id", "contentPanel");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null) {
                    if (panelAll == null) panelAll = view.getParent();
                    view.setBackgroundColor(resources.getColor(R.color.white));
                    view.setPadding(0, 0, 0, 0);
                }
            }
            id = getClassVarInt("com.android.internal.R$id", "customPanel");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null) {
                    if (panelAll == null) panelAll = view.getParent();
                    view.setBackgroundColor(resources.getColor(R.color.white));
                    view.setPadding(0, 0, 0, 0);
                }
            }

            // The button bar drops its dividers and centres its buttons vertically, with 10 px of
            // horizontal padding.
            id = getClassVarInt("com.android.internal.R$id", "buttonPanel");
            if (id > 0) {
                view = window.findViewById(id);
                if (view != null) {
                    if (panelAll == null) panelAll = view.getParent();
                    ((LinearLayout) view).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                    view.setBackgroundResource(R.drawable.baidu_fb_bottombar_bg);
                    ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);
                    view.setPadding(10, 0, 10, 0);
                }
            }
            if (panelAll != null && panelAll instanceof ViewGroup) {
                ((ViewGroup.MarginLayoutParams) ((ViewGroup) panelAll).getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // Bottom gravity, zero decor padding and MATCH_PARENT width make the dialog span the
            // screen width at the bottom; the height wraps its content.
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    // Reads a static int field by reflection; returns 0 when it cannot be read.
    private static int getClassVarInt(String clsName, String var) {
        int value = 0;
        try {
            Class<?> clazz = Class.forName(clsName);
            Field field = clazz.getDeclaredField(var);
            // setAccessible allows non-public fields, and getInt(null) works because the field is
            // static; any failure leaves value at 0.
            field.setAccessible(true);
            value = field.getInt(null);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Theme ids 0, 1 and 2 all use the same ripple drawable; any other id leaves the button's
     * background as it was.
     */
    private static void setButtonBgByTheme(Button btn) {
        switch (InfoApplication.getThemeId()) {
            case 0:
                btn.setBackgroundResource(R.drawable.bottom_btn_ripple);
                break;
            case 1:
                btn.setBackgroundResource(R.drawable.bottom_btn_ripple);
                break;
            case 2:
                btn.setBackgroundResource(R.drawable.bottom_btn_ripple);
                break;
        }
    }

    /**
     * Returns a colour resource id, not a resolved colour, so callers must resolve it through
     * Resources. Unknown theme ids fall back to the same id as theme 2.
     */
    public static int getThemeColor(){
        int colorId = R.color.lamic_btn_color;
        switch (InfoApplication.getThemeId()) {
            case 0:
                colorId = R.color.little_blue;
                break;
            case 1:
                colorId = R.color.blue_btn_color;
                break;
            case 2:
                colorId = R.color.lamic_btn_color;
                break;
            default:
                colorId = R.color.lamic_btn_color;
        }
        return colorId;
    }

    /**
     * Returns a drawable resource id per theme; theme 2 and unknown ids share the default.
     */
    public static int getThemeBtnDrawableRes(){
        int drawbaleId = R.drawable.mintegral_native_banner_cta;
        switch (InfoApplication.getThemeId()) {
            case 0:
                drawbaleId = R.drawable.mintegral_native_banner_cta1;
                break;
            case 1:
                drawbaleId = R.drawable.mintegral_native_banner_cta2;
                break;
            case 2:
                drawbaleId = R.drawable.mintegral_native_banner_cta;
                break;
            default:
                drawbaleId = R.drawable.mintegral_native_banner_cta;
        }
        return drawbaleId;
    }

    /**
     * Activity.setTheme only affects views inflated afterwards, so this must run before the
     * activity sets its content view. It also records the matching search-field background that
     * getSearchViewBg returns later.
     */
    public static void setTheme(Activity activity) {
        switch (InfoApplication.getThemeId()) {
            case 0:
                searchViewBg = R.drawable.edittext_bg;
                activity.setTheme(R.style.DefaultTheme);
                break;
            case 1:
                searchViewBg = R.drawable.blue_edittext_bg;
                activity.setTheme(R.style.BlueTheme);
                break;
            case 2:
                searchViewBg = R.drawable.lamic_edittext_bg;
                activity.setTheme(R.style.LBlackTheme);
                break;
        }
    }

    /**
     * Returns 0 until setTheme has run for a known theme id.
     */
    public static int getSearchViewBg(){
        return searchViewBg;
    }

    /**
     * The keyboard request runs 300 ms later on the Timer's background thread, giving the view
     * time to be laid out and focused. The timer cancels itself after the single run so its thread
     * ends.
     */
    public static void showSoftInput(Context context, View v){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(v, 0);
                timer.cancel();
            }

        }, 300);
    }

    /**
     * The view supplies the window token, so it must be attached to a window for the hide to take
     * effect.
     */
    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns an empty string when no question has been stored.
     */
    public static String getQuestion1(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        return sharedPreferences.getString(QUESTION1, "");
    }

    /**
     * If oldQuestion has text and equals the stored first question, the new question is stored as
     * the second one; otherwise it overwrites the first. With first question "A", the call ("B",
     * "A") sets the second to "B" and keeps "A". The call ("C", "X") replaces the first with "C".
     * commit writes synchronously.
     */
    public static void setNewQuestion(String question, String oldQuestion){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        String question1 = sharedPreferences.getString(QUESTION1, "");
        if (StringUtils.hasText(oldQuestion) && oldQuestion.equals(question1)){
            sharedPreferences.edit().putString(QUESTION2, question).commit();
        } else {
            sharedPreferences.edit().putString(QUESTION1, question).commit();
        }
    }

    /**
     * Returns an empty string when no second question has been stored.
     */
    public static String getQuestion2(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        return sharedPreferences.getString(QUESTION2, "");
    }

    public static void setViewBackground(View view, Drawable drawble) {
        // The comparison is strictly greater than JELLY_BEAN, so API 16 itself takes the
        // setBackgroundDrawable branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawble);
        }else{
            view.setBackgroundDrawable(drawble);
        }
    }

    /**
     * False when there is no active network or the active one is not Wi-Fi.
     */
    public static boolean isWifi(){
        ConnectivityManager connectivityManager = (ConnectivityManager) InfoApplication.getDefaultContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static void handleExitTips(){
        Toast.makeText(InfoApplication.getDefaultContext(), R.string.process_doing_tips_toast, 2000).show();
    }
    /**
     * Seeds the app tables from the "table_init" sheet of the bundled table_init.xls; each row
     * read becomes one AppInfo. Icons are assigned by index from app_pre_icons, so that array
     * needs at least as many entries as rows, or the loop throws. Each app's text is split into
     * rows on "\t\n" and into cells on "\t"; rows whose first cell is empty are skipped.
     */
    public static void appTableInit()throws IOException {
        Application context = InfoApplication.getDefaultContext();
        List<Domain> appInfos = ExcelUtils.readExcelXls(context.getAssets().open("table_init.xls"), "table_init");

        String[] array = context.getResources().getStringArray(R.array.app_pre_icons);
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            LogMi.i(COMMON_TAG, "appInfo name" + appInfo.getAppName());

            appInfo.setIconPath(array[i]);
            try {
                DatabaseManager.getInstance().createAppInfo(appInfo);
                String[] table_columns = DatabaseManager.getInstance().fetchColumnNamesByAppName(appInfo.getAppName());
                if(StringUtils.hasText(appInfo.getExcelContents())){
                    // For a row "a\tb", contents1 is ["a","b"]. After encryption, values has
                    // length 4: slot 0 is the UUID, slot 1 the timestamp, and the two encrypted
                    // cells follow from index 2 via add2NewArray.
                    String[] contents = appInfo.getExcelContents().split("\t\n");
                    if (contents.length > 0) {
                        for (String content : contents) {
                            if (StringUtils.hasText(content)) {
                                String[] contents1 = content.split("\t");
                                if (contents1.length >= 1 && StringUtils.hasText(contents1[0])) {
                                    toEncrypedStrings(contents1);
                                    String[] values = initPrimitiveTableDatas(contents1.length + 2);
                                    StringUtils.add2NewArray(values, 2, contents1);
                                    DatabaseManager.getInstance().insertInfosByAppName(appInfo.getAppName(), table_columns, values);
                                }
                            }
                        }
                    }
                }
            } catch (SQLiteConstraintException ex) {
                LogMi.e(COMMON_TAG, "SQLiteConstraintException ", ex);
            }
        }
        LogMi.i(COMMON_TAG, appInfos.size() + "");
    }

    /**
     * Compares only the language code of the default locale, so any "zh" locale counts regardless
     * of region or script.
     */
    public static boolean isChinese() {
        String language = Locale.getDefault().getLanguage();
        Log.d(COMMON_TAG, "language=" + language);
        if(language.endsWith("zh"))
            return true;
        return false;
    }

    public static DataTypeEnum getDataTypeByName(String name){
        DataTypeEnum.getDataTypeByName(name);
        return null;
    }

    /**
     * Status bar colouring needs API 23+ here. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * setStatusBarColor to take effect, and unknown theme ids leave the colour unchanged. Any
     * exception is logged and ignored.
     */
    public static void setWindowStatusBarColor(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                switch (InfoApplication.getThemeId()) {
                    case 0:
                        window.setStatusBarColor(activity.getResources().getColor(R.color.deep_blue));
                        break;
                    case 1:
                        window.setStatusBarColor(activity.getResources().getColor(R.color.blue_actionbar_color));
                        break;
                    case 2:
                        window.setStatusBarColor(activity.getResources().getColor(R.color.lamic_actionbar_color));
                        break;
                }
            }
        }catch ( Exception e){
            Log.e(InfoHelper.COMMON_TAG, "setWindowStatusBarColor e=", e);
        }
    }

    /**
     * Resource-id counterpart of setWindowStatusBarColor for the same theme ids; unknown ids fall
     * back to the theme 2 colour.
     */
    public static int getWindowStatusBarColor(){
        int result = R.color.lamic_actionbar_color;
        switch (InfoApplication.getThemeId()) {
            case 0:
                result = R.color.deep_blue;
                break;
            case 1:
                result = R.color.blue_actionbar_color;
                break;
            case 2:
                result = R.color.lamic_actionbar_color;
                break;
            default:
                result = R.color.lamic_actionbar_color;
        }
        return result;
    }

    public static void originalShareImage(Context context, File file){

        Intent share_intent = new Intent();
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.velvador.minfo.fileprovider", file);
        }else{
            uri = Uri.fromFile(file);
        }
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("image/*");
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share_intent, "Share"));
    }

    public static void originalShareZip(Context context, File file){
        Intent shareIntent = new Intent();
        shareIntent.setType("*/*");
        Uri uri = Uri.fromFile(file);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Look the file up in the MediaStore; fall back to a FileProvider uri
            Cursor cursor = null;
            try {
                uri = MediaStore.Files.getContentUri("external");
                cursor = context.getContentResolver().query(uri, null, MediaStore.Files.FileColumns.DATA + "= ?", new String[]{file.getAbsolutePath()}, null);
                final int _ID = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                final int _MineType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                final int _data = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                Log.d(InfoHelper.COMMON_TAG, "Cursor:" + cursor.getCount());
                if(cursor != null && cursor.getCount() >= 1){
                    while(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()){
                        String path = cursor.getString(_data);
                        int index = cursor.getInt(_ID);
                        String minType = cursor.getString(_MineType);
                        shareIntent.setType(minType);
                        Log.d(InfoHelper.COMMON_TAG, "path:" + path + "\nid=" + index + " minType=" + minType + "\nfile=" + file.getAbsolutePath());
                        // Each matching row sets the share type from its MIME column and appends
                        // its id to the current uri.
                        uri = ContentUris.withAppendedId(uri, index);
                    }
                }else{
                    uri = FileProvider.getUriForFile(context, "com.velvador.minfo.fileprovider", file);
                }
            }catch (Exception e){
                uri = FileProvider.getUriForFile(context, "com.velvador.minfo.fileprovider", file);
                Log.d(InfoHelper.COMMON_TAG, "originalShareZip ex:", e);
            }finally {
                // The cursor is closed whether the lookup succeeded, found nothing or threw.
                if(cursor != null) cursor.close();
            }
        }
        Log.d(InfoHelper.COMMON_TAG, "uri=" + uri);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(shareIntent);
    }

    /**
     * Missing parent directories and the file are created first; an existing file is overwritten.
     * The bitmap is written as PNG, a lossless format, so the quality value has no effect. Returns
     * the file on success, or null after logging any failure.
     */
    public static File saveBitmap2File(Bitmap bm, String filePath) {
        try {
            Log.d(InfoHelper.COMMON_TAG, "dir=" + filePath);
            File file = new File(filePath);
            if(!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return file;
        } catch (FileNotFoundException e) {
            Log.e(InfoHelper.COMMON_TAG, "FileNotFoundException e=", e);
        } catch (Exception e) {
            Log.e(InfoHelper.COMMON_TAG, "Exception e=", e);
        }
        return null;
    }
    /**
     * The dialog has a single dismiss button. It is shown before styling because
     * setCustomAlertDialogStyle needs the framework views that exist only after show.
     */
    public static void showSimpleDialog(Context context, String title, String message){
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setMessage(message).create();

        dialog.show();
        InfoHelper.setCustomAlertDialogStyle(dialog);
    }

    /**
     * Returns 0 when no check has ever been recorded, so any elapsed-time comparison treats the
     * first run as overdue.
     */
    public static long getLastCheckUpdateTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        return sharedPreferences.getLong(LAST_CHECK_UPDATE_TIME, 0);
    }

    /**
     * apply writes asynchronously; the in-memory value is visible to getLastCheckUpdateTime at
     * once.
     */
    public static void updateLastCheckUpdateTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        sharedPreferences.edit().putLong(LAST_CHECK_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * False until setShowPrivacyTip has run once; nothing in this class clears the flag.
     */
    public static boolean hasShowPrivacyTip() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        return sharedPreferences.getBoolean(PRIVACY_TIP, false);
    }

    public static void setShowPrivacyTip() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InfoApplication.getDefaultContext());
        sharedPreferences.edit().putBoolean(PRIVACY_TIP, true).apply();
    }

    /**
     * The request runs on a new thread with empty security fields, so appConfigs stays empty until
     * the response arrives. A non-empty result field is parsed with fastjson as a JSON array of
     * ConfigDTO, and each entry is stored by type.
     */
    public static void initConfig(){
        new Thread(){
            @Override
            public void run() {
                SecurityDTO securityDTO = new SecurityDTO();
                securityDTO.setSecField("");
                securityDTO.setInfoField("");
                securityDTO.setOtherField("");
                ResultBlockDTO result = UserRequest.request4Configs(securityDTO);
                Log.d(InfoHelper.COMMON_TAG, "initConfig=" + result);
                if(StringUtils.hasText(result.getResultField())){
                    List<ConfigDTO> configDTOS = JSON.parseArray(result.getResultField().toString(), ConfigDTO.class);
                    Log.d(InfoHelper.COMMON_TAG, "configDTOS=" + configDTOS);
                    for (ConfigDTO configDTO : configDTOS) {
                        appConfigs.put(configDTO.getType(), configDTO);
                    }
                }
            }
        }.start();
    }
    /**
     * Returns the live synchronized map, not a copy. Callers that iterate it should synchronize on
     * the map, as Collections.synchronizedMap requires.
     */
    public static Map<String, ConfigDTO> getAppConfigs(){
        return appConfigs;
    }
}
