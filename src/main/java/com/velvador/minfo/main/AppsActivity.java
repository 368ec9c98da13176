/*
 * Shows the user's saved tables as an icon grid, and lets the user open them, delete them, add new
 * ones and import them from Excel files. Each resume reloads the list from InfoDatabase into the
 * shared InfoApplication domains and hands it to a DomainAdapter; the adapter calls back into
 * updateViewInfo to build each cell. Tables marked access-checked first go through a separate
 * check activity, and the chosen table and position are held in fields until that activity
 * returns. Excel imports run in ImportTask off the main thread, which writes each sheet's app row
 * and data rows to the database and reports a status code back to the UI thread.
 */
package com.velvador.minfo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.SDUtils;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;

import app.support.AppHelper;
import app.support.DebugLog;
import app.support.ExcelHelper;
import app.support.UpdateChecker;
import app.ui.domain.DomainAdapter;
import app.db.InfoDatabase;

import java.util.ArrayList;
import java.util.List;

import util.BitmapUtils;
import util.CipherUtils;
import utils.StartupHelper;

public class AppsActivity extends AbstractAdActivity
        implements View.OnClickListener, DomainAdapter.ViewInfoUpdater {

    private static final String TAG = "Minfo.Log";

    private Button appAddBtn;

    private TextView appComment;

    private GridView appGridView;

    private DomainAdapter listAdapter;

    private Button excelImportBtn;

    private AppInfo currentAppInfo;

    private int currentPosition = -1;

    private ProgressDialog progressDialog = null;

    private UpdateChecker updateChecker;

    /**
     * Launched for result before opening or deleting an access-checked table; the request code
     * tells onActivityResult which of the two actions to finish.
     */
    private Intent intent4Check = new Intent("com.velvador.minfo.TABLE_CHECK");

    /**
     * Request codes for startActivityForResult; each maps to one branch in onActivityResult.
     */
    private final static int FILE_SELECT_CODE = 101;

    private final static int REQ_4_QUERY_TABLE = 102;

    private final static int REQ_4_DELETE_TABLE = 103;

    /**
     * Wires the buttons and the grid, and attaches this activity as the adapter's view updater so
     * cells are built by updateViewInfo.
     */
    private void initComponents() {
        this.appAddBtn = (Button) this.findViewById(R.id.btn_add_app);
        this.appAddBtn.setOnClickListener(this);
        this.excelImportBtn = (Button) findViewById(R.id.btn_excel_parse);
        this.excelImportBtn.setOnClickListener(this);
        appGridView = (GridView) findViewById(R.id.gv_app_list);
        listAdapter = new DomainAdapter();
        listAdapter.setViewUpdater(this);
        appGridView.setAdapter(listAdapter);
        appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A table without the access check opens at once; otherwise the selection is
                // stashed so onActivityResult can open it when the check activity reports
                // RESULT_OK.
                AppInfo info = (AppInfo) listAdapter.getItem(position);
                if (info.isAccessChecked()) {
                    currentAppInfo = info;
                    currentPosition = position;
                    startActivityForResult(intent4Check, REQ_4_QUERY_TABLE);
                } else {
                    toInfoActivity(info);
                }
            }
        });
        appGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                appInfoDialog(position);
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        // Check for updates at most once a day
        if (System.currentTimeMillis() - AppHelper.getLastCheckUpdateTime() > DateUtils.DAY_IN_MILLIS) {
            // updateChecker stays null when no check is due, which is why onDestroy null-checks it
            // before unregistering.
            updateChecker = new UpdateChecker(this, false);
            updateChecker.checkUpdate();
            // The time is saved as soon as the check starts, not when it finishes, so a failed
            // check is still not retried until the interval passes.
            AppHelper.saveCheckUpdateTime();
        }
    }

    private void loadUi() {
        initActionBarWithoutArrow(getString(R.string.app_name), null);
        // The home button is disabled on this top-level screen; onOptionsItemSelected still
        // consumes android.R.id.home in case it is sent.
        this.getActionBar().setHomeButtonEnabled(false);
        this.getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velvador.minfo.main.AbstractAdActivity#initContentView()
     */
    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_apps);
        initComponents();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both suffixes are tested because "xlsx" does not end with "xls": "book.xls" passes the
        // first test and "book.xlsx" the second, while "book.csv" fails both and gets the format
        // warning.
        if (resultCode == Activity.RESULT_OK && requestCode == FILE_SELECT_CODE) {
            Uri uri = data.getData();
            String fileName = uri.getPath();
            if (!StringUtils.hasText(fileName)
                    || (!fileName.endsWith("xls") && !fileName.endsWith("xlsx"))) {
                dialogWithOutEvent(getString(R.string.warnning),
                        getString(R.string.table_format_error));
            } else {
                // The raw URI path is passed on; ImportTask's constructor rewrites document
                // provider prefixes into file system paths.
                new ImportTask(uri.getPath()).execute();
            }
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == REQ_4_QUERY_TABLE) {
            toInfoActivity(currentAppInfo);
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == REQ_4_DELETE_TABLE) {
            toDeleteApp(currentPosition, currentAppInfo);
        }
        // The stashed selection is cleared for both check request codes whether the check
        // succeeded or was cancelled. This runs after the branches above have used it, so a
        // cancelled check leaves no stale table for the next result.
        if (requestCode == REQ_4_QUERY_TABLE
                || requestCode == REQ_4_DELETE_TABLE) {
            currentPosition = -1;
            currentAppInfo = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_excel_parse:
            showFileChooser();
            break;
        case R.id.btn_add_app:
            // Opens the add screen by implicit action; the new table shows up because onResume
            // reloads the list from the database.
            startActivity(new Intent("START_APP_ADD_ACTIVITY"));
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUi();
        StartupHelper.init();
        // A check still open when this screen was recreated reports back to the new instance.
        if (savedInstanceState != null) {
            currentAppInfo = savedInstanceState.getParcelable("currentAppInfo");
            currentPosition = savedInstanceState.getInt("currentPosition", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentAppInfo", currentAppInfo);
        outState.putInt("currentPosition", currentPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps an import still running at destroy time from leaving
        // its progress window attached to a dead activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (updateChecker != null) {
            updateChecker.unregister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this.getBaseContext(),
                    MiSettingActivity.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasPermissions(permissions)) {
            return;
        }
        try {
            // The list is rebuilt from the database on every resume, so tables added, imported or
            // deleted elsewhere appear here; the same list object is then shared through
            // InfoApplication and given to the adapter.
            InfoApplication.setDomains(InfoDatabase.getInstance().queryAppInfos());
            // Looking the view up here rather than in initComponents means setAppComment can
            // always use it once any resume has run.
            appComment = (TextView) findViewById(R.id.app_comment);
            setAppComment(InfoApplication.getDomains().size());
            listAdapter.setDomains(InfoApplication.getDomains());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Computes a power-of-two decode sample size from BitmapFactory.Options bounds, doubling
        // the factor while both halved dimensions still exceed the requested ones.
        final int width = options.outHeight;
        final int height = options.outWidth;
        int inSampleSize = 1;
        if (width > reqHeight || height > reqWidth) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) > reqHeight
                    && (halfHeight / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void handleDelete(int position, AppInfo info) {
        // Mirrors the item click path: access-checked tables need the check activity, and
        // toDeleteApp is then called from onActivityResult with the stashed position and info.
        if (info.isAccessChecked()) {
            currentAppInfo = info;
            currentPosition = position;
            startActivityForResult(intent4Check, REQ_4_DELETE_TABLE);
        } else {
            toDeleteApp(position, info);
        }
    }

    private void setAppComment(int page) {
        SpannableString ss = new SpannableString(
                getString(R.string.app_all_comment, page));
        // The highlight runs from the first space (Chinese text) or fixed index 8 (other
        // languages) up to the last space. For example, with a first space at index 4 and the last
        // at 6, characters 4 and 5 get the colour and the larger size.
        int start = AppHelper.isChineseLanguage() ? ss.toString().indexOf(" ")
                : 8;
        int end = ss.toString().lastIndexOf(" ");
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffab00")),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
                        R.dimen.middle_comment_font)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        appComment.setText(ss);
    }

    private void showFileChooser() {
        // Starts ImportExcelActivity without a request code, so its outcome does not come back
        // through onActivityResult.
        Intent importExcel = new Intent(this, ImportExcelActivity.class);
        startActivity(importExcel);
    }

    /**
     * Shows a confirmation dialog; only the positive button deletes anything. On confirm it
     * removes the app row by uuid, drops the data table named after the app, removes the grid item
     * at position and recounts from the adapter. The try covers only building and showing the
     * dialog, because the click handler runs later outside it.
     */
    private void toDeleteApp(final int position, final AppInfo appInfo) {
        try {
            Dialog dialog = new AlertDialog.Builder(AppsActivity.this)
                    .setTitle(getString(R.string.warnning))
                    .setMessage(
                            getString(R.string.operation_clear_message,
                                    appInfo.getAppName()))
                    .setPositiveButton(R.string.dialog_sure,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    InfoDatabase.getInstance().deleteAppInfo(
                                            appInfo.getUuid());
                                    InfoDatabase.getInstance().dropTable(
                                            appInfo.getAppName());
                                    listAdapter.removeDomain(position);
                                    // The count is taken from the adapter after removal, so the
                                    // header matches the grid, e.g. 5 tables become 4.
                                    setAppComment(listAdapter.getCount());
                                    dialog.dismiss();
                                    StatService.onEvent(AppsActivity.this,
                                            "delete_table", "delete_table", 1);
                                }
                            }).setNegativeButton(R.string.dialog_cancel, null)
                    .create();
            dialog.show();
            AppHelper.styleDialog(dialog);
        } catch (Exception ex) {
            Log.e(TAG, "toDeleteApp ex = ", ex);
            Toast.makeText(AppsActivity.this, R.string.delete_failed_tip, 2000)
                    .show();
        }

    }

    private void toInfoActivity(AppInfo info) {
        Intent intent = new Intent("START_INFO_MANAGEMENT_ACTIVITY");
        // The receiving activity finds the table by this uuid extra rather than by name.
        intent.putExtra("activity.record_management", info.getUuid());
        startActivity(intent);
    }

    /**
     * Shows the table's name and description on long press; delete is the negative button and goes
     * through handleDelete, so the access check still applies.
     */
    protected void appInfoDialog(final int position) {
        final AppInfo info = (AppInfo) listAdapter.getItem(position);
        Dialog dialog = new AlertDialog.Builder(AppsActivity.this)
                .setTitle(R.string.warnning)
                .setNegativeButton(R.string.dialog_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                handleDelete(position, info);
                                dialog.dismiss();
                            }
                        })
                .setMessage(getString(R.string.app_information, info.getAppName(), info.getAppDes()))
                .create();
        dialog.show();
        AppHelper.styleDialog(dialog);

    }

    /**
     * Asks for the login password and compares the stored value with the encryption of the typed
     * text under InfoApplication.appKey. On a match, action 1 opens the table and action 2 asks to
     * delete it; any other action value does nothing. On a mismatch only a toast is shown.
     */
    protected void passwordDialog(final AppInfo passwordInfo, final int action, final int position) {
        LayoutInflater mInflater = this.getLayoutInflater();
        View passwordView = mInflater.inflate(R.layout.password_verify, null, false);
        final EditText passwordInput = (EditText) passwordView.findViewById(R.id.et_input_password);
        Dialog passwordDialog = new AlertDialog.Builder(AppsActivity.this)
                .setTitle(R.string.password)
                .setPositiveButton(R.string.dialog_sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (InfoApplication.getLoginDomain().getPassword().equals(CipherUtils.encrypt(
                                        passwordInput.getText().toString(), InfoApplication.appKey))) {
                                    if (action == 1) {
                                        toInfoActivity(passwordInfo);
                                    } else if (action == 2) {
                                        toDeleteApp(position, passwordInfo);
                                    }
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(AppsActivity.this, R.string.password_verify_error, 1000).show();
                                }
                            }
                        }).setView(passwordView).create();
        passwordDialog.show();
        AppHelper.styleDialog(passwordDialog);
    }

    @Override
    protected void dialogWithOutEvent(String title, String message) {
        Dialog dialog = new AlertDialog.Builder(AppsActivity.this).setTitle(title)
                .setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener() {
                    // 确认按钮取消
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).setMessage(message).create();
        // Touching outside the dialog does not close it, so the warning must be acknowledged with
        // the button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AppHelper.styleDialog(dialog);
    }

    /**
     * Holds a grid cell's child views in the cell's tag, so recycled cells skip findViewById.
     */
    final class AppViewHolder {
        ImageView iconView;

        TextView appNameView;
    }

    @Override
    public View updateViewInfo(Domain domain, int position, View convertView,
            ViewGroup parent) {
        AppInfo appInfo = (AppInfo) domain;
        AppViewHolder appViewHolder;
        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // holder stored as the tag; otherwise the holder is read back from the tag.
        if (convertView == null) {
            appViewHolder = new AppViewHolder();
            LayoutInflater mInflater = AppsActivity.this.getLayoutInflater();
            convertView = mInflater.inflate(R.layout.app_domain_grid_view,
                    null, true);
            appViewHolder.iconView = (ImageView) convertView
                    .findViewById(R.id.iv_app_ico);
            appViewHolder.appNameView = (TextView) convertView
                    .findViewById(R.id.tv_app_name);
            convertView.setTag(appViewHolder);
        } else {
            appViewHolder = (AppViewHolder) convertView.getTag();
        }
        appViewHolder.iconView.setTag(position);
        // Icons are cached by their icon path, so each path is decoded and turned into an icon
        // only once; later cells that use the same path reuse the cached bitmap.
        if (BitmapCache.hasBitmap(appInfo.getIconPath())) {
            appViewHolder.iconView.setImageBitmap(BitmapCache.getBitmap(appInfo
                    .getIconPath()));
        } else if (StringUtils.hasText(appInfo.getIconPath())) {
            Bitmap bitmap;
            // A path with a separator is a file, otherwise a drawable name
            if (appInfo.getIconPath().contains("/")) {
                bitmap = BitmapFactory.decodeFile(appInfo.getIconPath());
                // An unreadable file falls back to the launcher icon and returns early, so the
                // name has to be set here; nothing is cached, so the decode is tried again the
                // next time the cell is drawn.
                if (bitmap == null) {
                    appViewHolder.iconView
                            .setImageResource(R.drawable.ic_launcher);
                    appViewHolder.appNameView.setText(appInfo.getAppName());
                    return convertView;
                }
            } else {
                // A path without "/" is looked up as a drawable resource name in this package.
                int resId = getResources().getIdentifier(
                        appInfo.getIconPath(), "drawable", getPackageName());
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            }
            Bitmap iconBitmap = BitmapUtils.createIcon(bitmap);
            appViewHolder.iconView.setImageBitmap(iconBitmap);
            BitmapCache.putBitmap(appInfo.getIconPath(), iconBitmap);
            // The decoded source is recycled only after createIcon has used it and the result has
            // been cached.
            bitmap.recycle();
        } else {
            // An empty icon path always shows the launcher icon and is never cached.
            appViewHolder.iconView.setImageResource(R.drawable.ic_launcher);
        }
        appViewHolder.appNameView.setText(appInfo.getAppName());
        return convertView;
    }

    /**
     * Imports one Excel file off the main thread. doInBackground returns -1 for an empty path, -2
     * when the file yields no tables, and otherwise importRows' code; onPostExecute turns that
     * code into a grid update or a warning.
     */
    private class ImportTask extends AsyncTask<Void, Void, Integer> {

        String filePath = "";

        String failedAppName = "";

        private List<Domain> importedApps = new ArrayList<Domain>();

        public ImportTask(String fileName) {
            this.filePath = fileName;
            Log.i(TAG, "fileName=" + this.filePath);
            // Map document provider paths to file system paths
            if (StringUtils.hasText(this.filePath) && this.filePath.startsWith("/document/3078-C90A:")) {
            	this.filePath = this.filePath.replace("/document/3078-C90A:", SDUtils.getExternalPath()+"/");
            } else if (StringUtils.hasText(this.filePath) && this.filePath.startsWith("/document/primary:")) {
            	this.filePath = this.filePath.replace("/document/primary:", SDUtils.getInternalSdAbsolutePath()+"/");
            }
            Log.i(TAG, "fileName=" + this.filePath);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!StringUtils.hasText(filePath)) {
                return -1;
            }
            List<Domain> tempList = null;
            // xls is tested first, and as in onActivityResult the two suffixes never both match; a
            // path with neither suffix leaves tempList null and returns -2.
            if (filePath.endsWith("xls")) {
                tempList = ExcelHelper.readWorkbookFile(filePath);
            } else if (filePath.endsWith("xlsx")) {
                tempList = ExcelHelper.readExcelXlsx(filePath);
            }
            if (!StringUtils.hasChildren(tempList)) {
                return -2;
            }
            DebugLog.debug(TAG, tempList.size() + "");
            return importRows(tempList);
        }

        /**
         * Returns 1 when every table imports. A failure sets -3 (cleaned up) or -4 (duplicate),
         * and a later success never resets it, so the last failure decides the result. Apps
         * imported before a failure stay in the database and appear after the next onResume
         * reload, even though onPostExecute does not add them.
         */
        private int importRows(List<Domain> importList) {
            int returnCode = 1;
            AppInfo info;
            for (Domain app : importList) {
                info = (AppInfo) app;
                // Forbidden duplicate import.
                try {
                    // The app row is inserted first; a duplicate shows up here as a UNIQUE
                    // constraint exception, before any rows are written.
                    InfoDatabase.getInstance().insertAppInfo(info);
                    String[] columnNames = InfoDatabase.getInstance()
                            .queryColumnNames(info.getAppName());
                    // Added before its rows are written, so importedApps can hold a table whose
                    // row inserts later failed; onPostExecute only uses this list when the result
                    // stays 1.
                    importedApps.add(info);
                    if (StringUtils.hasText(info.getExcelContents())) {
                        // Records are separated by tab plus newline and fields by tab; a record
                        // whose first field is empty is skipped.
                        String[] contents = info.getExcelContents().split(
                                "\t\n");
                        if (contents.length > 0) {
                            for (int i = 0; i < contents.length; i++) {
                                String content = contents[i];
                                if (StringUtils.hasText(content)) {
                                    String[] rowValues = content
                                            .split("\t");
                                    if (rowValues.length >= 1
                                            && StringUtils
                                                    .hasText(rowValues[0])) {
                                        AppHelper.encryptAll(rowValues);
                                        // Two leading slots are reserved ahead of the data: with 3
                                        // values the array has length 5, createIdArray fills it,
                                        // and add2NewArray copies the values to indexes 2, 3 and
                                        // 4, matching the column names read above.
                                        String[] idRowValues = AppHelper
                                                .createIdArray(rowValues.length + 2);
                                        StringUtils.add2NewArray(idRowValues, 2, rowValues);
                                        InfoDatabase.getInstance()
                                                .insertIntoTable(
                                                        info.getAppName(),
                                                        columnNames,
                                                        idRowValues);
                                    }
                                }
                            }
                        }
                    }
                    // The raw sheet text is dropped once its rows are stored.
                    info.setExcelContents(null);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception e=", ex);
                    Log.i(TAG, "do delete table =" + info.getAppName());
                    // Any failure other than a unique clash undoes the partly imported table by
                    // dropping it and deleting its app row. A duplicate name leaves the existing
                    // table untouched and keeps its name for the warning.
                    if (!ex.getMessage().contains("UNIQUE constraint")) {
                        InfoDatabase.getInstance().dropTable(info.getAppName());
                        InfoDatabase.getInstance()
                                .deleteAppInfo(info.getUuid());
                        returnCode = -3;
                    } else {
                        failedAppName = info.getAppName();
                        returnCode = -4;
                    }
                }
            }
            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is nulled after dismissing so that onDestroy and the next onPreExecute
            // see there is none showing.
            progressDialog.dismiss();
            progressDialog = null;
            StatService.onEvent(AppsActivity.this, "import_excel", "import_excel", 1);
            // Codes -1, -2 and -3 all show the same format warning; -4 names the duplicate table;
            // only 1 appends the new tables to the adapter's list and refreshes the grid.
            if (result == -1 || result == -2 || result == -3) {
                dialogWithOutEvent(getString(R.string.warnning), getString(R.string.table_format_error));
                return;
            } else if (result == 1) {
                listAdapter.getDomains().addAll(importedApps);
                listAdapter.notifyDataSetChanged();
            } else if (result == -4) {
                dialogWithOutEvent(getString(R.string.warnning), getString(R.string.table_format_error2, failedAppName));
                return;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable and shows no progress value, so the user waits until
            // onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AppsActivity.this);
            }
            progressDialog.setTitle(getString(R.string.excel_parse));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

    }

}
