/*
 * Shows the records of one record table as a paged list, where each row has edit, delete and share
 * buttons, and also offers keyword search, export and an access toggle. initContentView finds the
 * table from the intent uuid, counts its rows and wires the views. onResume then resets paging and
 * loads the first page through loadCustomerDatas, and LoadMoreScrollListener appends later pages.
 * updateViewInfo builds every row from the column names and each record's JSON. infoDTOs is always
 * the list the adapter shows, and currentModel switches between normal mode (0) and search mode
 * (1). On the first search the normal list is parked in backupDTOs, and clearing the query brings
 * it back.
 */
package com.velvador.minfo.main;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.minfo.R;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.LocDomain;
import com.velvador.minfo.timeselector.LunarUtils;

import app.support.AppHelper;
import app.ui.domain.DomainAdapter;
import app.db.InfoDatabase;
import imagecache.CacheManager;
import imagecache.IconLoadQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import map.MapLauncher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP信息列表展示Activity
 * 
 */

public class AppInfoActivity extends AbstractAdActivity implements DomainAdapter.ViewInfoUpdater, View.OnClickListener {

    /**
     * Single tag shared by every log call in this activity.
     */
    private final String TAG = "Minfo.Log";
    /**
     * Request code passed to startActivityForResult for the table editor; onActivityResult matches
     * it and closes this screen when the editor returns RESULT_OK.
     */
    private final static int REQUEST_3_MODIFY_TABLE = 0x929;

    /**
     * The record table being shown. It is resolved from the intent uuid in initContentView, and
     * the activity finishes at once when no table matches.
     */
    private AppInfo appInfo;

    /**
     * Row positions stored as button tags index into infoDTOs, so the list behind this view and
     * infoDTOs must stay the same object.
     */
    private ListView listView;
    private TextView emptyView;// 空视图

    private View leftLine;
    private CheckBox accessCheck;// 记录表权限设置CheckBox

    /**
     * Every query, count, delete and access update goes through this instance; rows are addressed
     * by the table's app name plus the record uuid.
     */
    private InfoDatabase infoDatabase;

    /**
     * The list currently handed to the adapter. Pages are appended to it in normal mode, and it is
     * replaced by a fresh filtered list in search mode.
     */
    private List<Domain> infoDTOs = new ArrayList<Domain>();

    /**
     * Remains null until the first query submit, which points it at the normal-mode list. It is
     * kept afterwards so that reset2NormalModel can restore that list.
     */
    private List<Domain> backupDTOs;

    /**
     * Column names of the table. Only the entries from index 2 on become detail lines in a row;
     * entries 0 and 1 are never shown as fields.
     */
    private String[] columns;

    private DomainAdapter listAdapter;

    /**
     * Number of pages, computed as ceil(itemCount / pageItemCount); for example, 25 rows at 12 per
     * page give 3 pages.
     */
    private int pageCount;

    /**
	 * 每次加载的数据条数
	 */
    private int pageItemCount = 3 * 4;

    /**
     * The value -1 means not yet counted. initContentView sets it from countRows, and
     * loadCustomerDatas runs initPageInfo first while it is still -1.
     */
    private int itemCount = -1;

    /**
     * Zero-based index of the last page loaded; the subtitle shows it plus one, and the scroll
     * listener multiplies the next value by pageItemCount to get the query offset.
     */
    private int currentPage = 0;

    /**
     * Created in initContentView and reused by the export task; SearchTask creates it if it is
     * still missing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * A single builder reused for every styled text in updateViewInfo; it is cleared before each
     * use so that no earlier text or spans carry over.
     */
    private SpannableStringBuilder spannableString = new SpannableStringBuilder("");

    /**
     * Built in onCreate from the dialog color resource; the same instance colors the label part of
     * every row text.
     */
    private ForegroundColorSpan colorSpan = null;

    private StyleSpan styleSpanB = new StyleSpan(Typeface.BOLD);

    /**
     * Table uuid read from the intent; it is forwarded unchanged to the table edit screen.
     */
    private String appUuid;

    private Random random = new Random();

    /**
     * Image items per record uuid, read by addChild4ScrollView to decide whether a row's images
     * must be built.
     */
    private Map<String, List<Domain>> imageMap = new HashMap<String, List<Domain>>();

    /**
     * Queue that fills the ImageItems it is given off the calling path instead of decoding images
     * while a row is bound.
     */
    private IconLoadQueue iconLoadQueue = new IconLoadQueue();

    /**
     * Progress footer shown under the list. initProgressLayout adds it only when there is more
     * than one page, and it is removed once the end is reached or search mode scrolls to the
     * bottom.
     */
    LinearLayout loadLlayout;

    /**
     * The button tag holds the list position set in updateViewInfo. The listener opens the record
     * screen in MODIFY mode with the table uuid and the uuid of that record.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int position = Integer.parseInt(v.getTag().toString());

            Intent intent = new Intent("START_INFO_MONITOR_ACTIVITY");
            intent.putExtra("activity.record_table", AppInfoActivity.this.appInfo.getUuid());
            intent.putExtra("AppInfoOperation", OperationMode.MODIFY.name());
            intent.putExtra("KEY_ID", infoDTOs.get(position).getUuid());

            startActivity(intent);
        };

    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position comes from the tag that updateViewInfo set, so it indexes the list the
            // adapter is showing now.
            int position = Integer.parseInt(v.getTag().toString());

            handleDelete((InfoDTO) infoDTOs.get(position));
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The shared text is the record's share info followed by the fixed share message.
            int position = Integer.parseInt(v.getTag().toString());

            InfoDTO dto = (InfoDTO) infoDTOs.get(position);
            shareMsg(dto.getShareInfo() + getString(R.string.share_msg));
        }
    };

    // 0: 普通模式, 1: 搜索模式
    private int currentModel = 0;

    private View.OnClickListener picViewClickListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Image cell callback: it reuses convertView when given and otherwise inflates one. It then
     * casts that view straight to ImageView, tags it with the file path and enqueues the item for
     * loading.
     */
    DomainAdapter.ViewInfoUpdater gridImageCallBack = new DomainAdapter.ViewInfoUpdater() {

        @Override
        public View updateViewInfo(Domain domain, int position, View convertView, ViewGroup parent) {

            View rootView;

            if (convertView == null) {
                rootView = getLayoutInflater().inflate(R.layout.activity_custom_layout_left_img, parent, false);
            } else {
                rootView = convertView;
            }

            ImageItem imageItem = (ImageItem) domain;
            // set rootView as viewholder
            imageItem.setImageView((ImageView) rootView);

            rootView.setTag(imageItem.getFilePath());

            Log.e(TAG, "gridImageCallBack imageItem" + imageItem);

            iconLoadQueue.enqueue(imageItem);
            return rootView;
        }
    };

    /**
     * Builds the color span once, because every row reads it in updateViewInfo, and records a
     * check_info statistics event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorSpan = new ForegroundColorSpan(getResources().getColor(AppHelper.getDialogColorRes(), null));

        StatService.onEvent(this, "check_info", "check_info", 1);
    }

    /**
     * Only the table-edit request is handled here; a RESULT_OK from that screen closes this one
     * too, and every other request code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_3_MODIFY_TABLE:
            if (resultCode == RESULT_OK) {
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Sends plain text through the system chooser so the user can pick the target app; NEW_TASK
     * lets the chosen app start in its own task.
     */
    public void shareMsg(String msg) {
        // 分享功能
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "分享信息给"));

        StatService.onEvent(this, "share_msg", "share_msg", 1);
    }

    /**
     * Opens the record screen in ADD mode with only the table uuid; no KEY_ID is sent because no
     * record exists yet.
     */
    private void addRecord() {
        // new record

        Intent intent = new Intent("START_INFO_MONITOR_ACTIVITY");
        intent.putExtra("activity.record_table", appInfo.getUuid());
        intent.putExtra("AppInfoOperation", OperationMode.ADD.name());
        startActivity(intent);
    }

    /**
     * Asks for confirmation, then deletes the row from the database. It removes the same object
     * from both the visible list and the backup list, so that leaving search mode does not bring
     * the deleted record back. In normal mode the list is then paged again from the start.
     */
    private void handleDelete(final InfoDTO dto) {
        AlertDialog deleteAlert = new AlertDialog.Builder(AppInfoActivity.this).setTitle(getString(R.string.alert_title)).setMessage(getString(R.string.delete_comp))
                .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 删除当前数据并提示成功
                        // 删除存储引用，删除集合引用，刷新页面
                        infoDatabase.deleteRowsByUuid(appInfo.getAppName(), dto.getUuid());
                        Toast.makeText(AppInfoActivity.this, R.string.delete_success, 1 * 1000).show();

                        if (StringUtils.hasChildren(infoDTOs)) {
                            infoDTOs.remove(dto);
                        }
                        if (StringUtils.hasChildren(backupDTOs)) {
                            backupDTOs.remove(dto);
                        }
                        // the next search loads the records again
                        allSearchDatas = null;
                        listAdapter.notifyDataSetChanged();
                        // the count and the page offsets changed: page again from the start
                        if (currentModel == 0) {
                            initPageInfo();
                            loadCustomerDatas(0);
                        }
                    }
                }).setNegativeButton(R.string.negative, null).create();
        deleteAlert.show();
        AppHelper.styleDialog(deleteAlert);
    }

    /**
     * Detaches the adapter after finishing. When finish runs before initComponent has set
     * listView, the call throws and the exception is caught.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            listView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the screen in steps: it resolves the table, titles the action bar, counts rows and
     * wires the views. Any SQLite failure ends with the activity closing.
     */
    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_information_info_table);

        // 1.获取跳转Intent携带的应用标识
        Intent intent = getIntent();
        appUuid = intent.getStringExtra("activity.record_management");

        // 2.实例化当前应用信息记录表对象。
        appInfo = (AppInfo) InfoApplication.findDomainByUuid(appUuid);
        // No matching table leaves nothing to show, so the activity finishes before any view or
        // database work runs.
        if (appInfo == null) {
            finish();
            return;
        }

        setupActionBar(appInfo.getAppName());

        this.infoDatabase = InfoDatabase.getInstance();

        try {
            // 获取当前记录表的记录数并获取详情列名称
            itemCount = (int) this.infoDatabase.countRows(this.appInfo.getAppName());
            initComponent();
            progressDialog = new ProgressDialog(this);
        } catch (SQLiteException e) {
            Log.e(TAG, "initContentView sql exception has occur, msg=" + e.getMessage());
            // An SQLite message containing "OS error" gets a dialog that cannot be dismissed by
            // tapping outside and finishes on confirm; any other SQLite error shows a toast and
            // finishes.
            if (StringUtils.hasText(e.getMessage()) && e.getMessage().contains("OS error")) {
                Dialog lowNumDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title)).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppInfoActivity.this.finish();
                    }
                }).setMessage(getString(R.string.low_storage_num)).create();
                lowNumDialog.setCanceledOnTouchOutside(false);
                lowNumDialog.show();
                AppHelper.styleDialog(lowNumDialog);
            } else {
                Toast.makeText(AppInfoActivity.this, R.string.load_info_exception, 2000).show();
                finish();
            }
        }
    }

    /**
     * Wires the list, buttons and access checkbox. Columns are read first because updateViewInfo
     * needs them for the first row. Any exception only shows a toast, and the activity stays open.
     */
    private void initComponent() {

        try {
            columns = infoDatabase.queryColumnNames(this.appInfo.getAppName());

            listView = (ListView) findViewById(R.id.info_table_list);

            listAdapter = new DomainAdapter();
            // The activity itself builds each row, through updateViewInfo.
            listAdapter.setViewUpdater(this);
            listView.setAdapter(listAdapter);
            listView.setOnScrollListener(new LoadMoreScrollListener());

            emptyView = (TextView) findViewById(R.id.empty);
            listView.setEmptyView(emptyView);

            // add button
            ImageButton exImageBtn = (ImageButton) findViewById(R.id.app_info_excel);
            ImageButton addImageBtn = (ImageButton) findViewById(R.id.app_info_add);
            ImageButton updateTableBtn = (ImageButton) findViewById(R.id.modify_table_btn);
            exImageBtn.setOnClickListener(this);
            addImageBtn.setOnClickListener(this);
            updateTableBtn.setOnClickListener(this);

            accessCheck = (CheckBox) findViewById(R.id.access_switch);
            // Third-party logins get no access switch. Otherwise the switch shows the stored
            // state, and each change is written to the database right away.
            if (InfoApplication.getLoginDomain().isIs3rd()) {
                accessCheck.setVisibility(View.GONE);
            } else {
                accessCheck.setChecked(this.appInfo.isAccessChecked());
                accessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        appInfo.setAccessChecked(isChecked);
                        // update 2 database.
                        infoDatabase.updateAppAccessChecked(appInfo);
                    }
                });
            }

            leftLine = findViewById(R.id.app_info_table_left_line);
            leftLine.setBackgroundColor(getResources().getColor(AppHelper.getDialogColorRes()));
        } catch (Exception e) {
            Toast.makeText(AppInfoActivity.this, getString(R.string.load_info_exception), 2000).show();
        }

    }

    /**
     * Resets paging before a fresh load: it empties the visible list, returns to page 0 and
     * recomputes pageCount. For example, 25 rows give ceil(25/12.0)=3 pages and a footer. Zero
     * rows give 0 pages, hide the left line and show page 0 of 0.
     */
    private void initPageInfo() {
        infoDTOs.clear();
        currentPage = 0;
        itemCount = (int) infoDatabase.countRows(appInfo.getAppName());
        pageCount = (int) Math.ceil(itemCount / (double) pageItemCount);

        if (pageCount > 1) {
            initProgressLayout();
        }

        if (itemCount <= 0) {
            leftLine.setVisibility(View.GONE);
        }

        // Shows currentPage+1 only while pages exist; with pageCount 0 the test fails and the
        // subtitle reads 0 of 0.
        getActionBar().setSubtitle(getString(R.string.action_bar_subtitle_format, (currentPage < pageCount ? currentPage + 1 : currentPage), pageCount, itemCount));
    }

    private void initProgressLayout() {
        // The footer-count check keeps repeated calls from onResume from stacking several progress
        // footers.
        if (listView.getFooterViewsCount() == 0) {
            loadLlayout = (LinearLayout) getLayoutInflater().inflate(R.layout.info_progress, null, false);
            try {
                listView.addFooterView(loadLlayout);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private List<Domain> allSearchDatas;

    /**
     * Loads the next page only when scrolling stops with the last position visible; that count
     * includes the footer.
     */
    public class LoadMoreScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                // Search results are already complete, so reaching the bottom in search mode only
                // removes the footer and reports the end.
                if (currentModel == 1) {
                    Toast.makeText(view.getContext(), getString(R.string.reached_end), 500).show();

                    try {
                        listView.removeFooterView(loadLlayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;// 搜索模式下，不进行分页请求
                }

                // With pageCount 3, currentPage 2 is the last page. Before that, currentPage goes
                // up by one and the next query starts at currentPage*12; for example, page 1
                // starts at offset 12.
                if (pageCount - 1 == currentPage) {
                    try {
                        listView.removeFooterView(loadLlayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(view.getContext(), getString(R.string.reached_end), 500).show();
                } else {
                    loadCustomerDatas((++currentPage) * pageItemCount);
                }
            }
        }
    }

    /**
     * Appends one randomly chosen entry from adList to the end of the visible list and refreshes
     * the adapter. It does nothing when either list is empty.
     */
    protected synchronized void addAd2ViewList(List<Domain> toLoadDtos) {
        if (adList.isEmpty() || infoDTOs.isEmpty()) {
            return;
        }

        Log.d(TAG, "addAd2ViewList...");
        if (infoDTOs.size() > 0) {
            int randomIndex = random.nextInt(adList.size());
            if (randomIndex > adList.size()) {
                randomIndex = adList.size() - 1;
            }
            if (randomIndex <= 0) {
                randomIndex = 0;
            }
            infoDTOs.add(adList.get(randomIndex));

            Log.d(TAG, "random=" + randomIndex);
        }

        // 更新页面
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one page of up to pageItemCount rows, starting at startIndex, to infoDTOs. It then
     * gives that same list to the adapter and refreshes the subtitle. initPageInfo must run first,
     * because rows are only appended here.
     */
    public void loadCustomerDatas(int startIndex) {

        if (itemCount == -1) {
            initPageInfo();
        }

        List<Domain> toLoadDtos = infoDatabase.queryInfosPage(this.appInfo.getAppName(), startIndex, pageItemCount);

        infoDTOs.addAll(toLoadDtos);

        adList.isEmpty();

        listAdapter.setDomains(infoDTOs);
        listAdapter.notifyDataSetChanged();

        getActionBar().setSubtitle(getString(R.string.action_bar_subtitle_format, (currentPage < pageCount ? currentPage + 1 : currentPage), pageCount, itemCount));
    }

    /**
     * Runs the export in the background; addTask hands the task to the superclass.
     */
    private void output2Excel() {
        AsyncTask<Object, Object, Object> task = new ExportExcelTask();
        task.execute();
        addTask(task);
    }

    /**
     * Acts only when a backup exists and is not already showing. It then restores the normal list,
     * the normal empty text and mode 0, without querying the database again.
     */
    private void reset2NormalModel() {
        if (backupDTOs != null && infoDTOs != backupDTOs) {

            // Both fields now point to the same list, so later pages loaded in normal mode also
            // land in the backup.
            infoDTOs = backupDTOs;

            listAdapter.setDomains(backupDTOs);
            listAdapter.notifyDataSetChanged();
            emptyView.setText(getString(R.string.empty_info));
            currentModel = 0;
        }
    }

    private void setupActionBar(String title) {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setTitle(title);
    }

    /**
     * Export task: it shows the progress dialog before the work, calls exportInfo on a background
     * thread, then dismisses the dialog and reports the outcome in a modal dialog.
     */
    private class ExportExcelTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // 调用存储到手机内部存储 导出excel
            return AppHelper.exportInfo(appInfo);
        }

        @Override
        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            // The message is chosen by this flag: true names the export folder, false names the
            // table.
            boolean res = (Boolean) result;
            StatService.onEvent(AppInfoActivity.this, "export_excel", "export_excel", 1);
            dialogWithOutEvent(getString(R.string.alert_title), res ? getString(R.string.export_suc, "/miInfoExport") : getString(R.string.export_suc_exception, appInfo.getAppName()));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.export_info_hint, "......"));
            progressDialog.show();
        }
    }

    /**
     * Search task: it loads up to 10000 rows from offset 0 into allSearchDatas, off the UI thread.
     * That cache is reused by later submits, which filter it directly without this task.
     */
    private class SearchTask extends AsyncTask<Object, Object, Object> {

        private String keyword;

        public SearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected Object doInBackground(Object... params) {
            allSearchDatas = infoDatabase.queryInfosPage(appInfo.getAppName(), 0, 10000);
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            handleSearchResult(keyword);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Search can run before initContentView has created the dialog, so it is created here
            // if needed.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AppInfoActivity.this);
            }
            progressDialog.setMessage(getString(R.string.search_hint, "......"));
            progressDialog.show();
        }
    }

    /**
     * In normal mode, every resume rebuilds the list from page 0, so changes made on the record
     * screen appear on return. Search mode keeps its results, and the next search loads the
     * records again. Any failure shows a dialog that closes the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
        	// records may have been added or edited meanwhile
        	allSearchDatas = null;
        	if (currentModel == 0) {
        		initPageInfo();
        		loadCustomerDatas(0);
        	}
        } catch (Exception e) {
        	Dialog lowNumDialog = new AlertDialog.Builder(AppInfoActivity.this).setTitle(getString(R.string.alert_title)).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        			AppInfoActivity.this.finish();
        		}
        	}).setMessage(getString(R.string.load_info_exception)).create();
        	lowNumDialog.setCanceledOnTouchOutside(false);
        	lowNumDialog.show();
        	AppHelper.styleDialog(lowNumDialog);
        }
    }
    
    /**
     * Click dispatch for the shared listener. Image views carry the record under the left_img key
     * and the picture path as their plain tag, and the map button carries a LocDomain as its tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_info_excel:
            // export 2 excel file.
            output2Excel();
            break;
        case R.id.app_info_add:
            addRecord();
            break;
        case R.id.left_img:
            // go to imagepager activity.
            toImagePager((InfoDTO) v.getTag(R.id.left_img), (String) v.getTag());
            break;
        case R.id.loc_address_btn://点击进行跳转
            LocDomain locObj = (LocDomain) v.getTag();
            if (locObj != null) {
                MapLauncher.openMap(this, new double[] { locObj.getLatitude(), locObj.getLongitude() });
            }
            break;
        // Started for a result so that onActivityResult can close this screen once the table has
        // been edited.
        case R.id.modify_table_btn://跳转到 应用信息编辑Activity
            Intent intent = new Intent(this.getBaseContext(), AppInfoEditActivity.class);
            
            intent.putExtra("activity.record_management", appUuid);
            // start activity.
            startActivityForResult(intent, REQUEST_3_MODIFY_TABLE);

            break;
        }
        
    }

    /**
     * Opens the image pager only when the record has a function file with a non-empty path array.
     * An empty array or a JSONException from reading it shows a "no file" toast.
     */
    private void toImagePager(InfoDTO dto, String picPath) {
        FunctionFile functionFile = dto.getFunctionFile();
        if (functionFile == null) {
            return;
        }
        try {
            if (functionFile.getFilePathJsonArray() != null) {
                // go to imagepager activity.
                Intent intent = new Intent("START_IMAGE_PAGER_ACTIVITY");

                if (functionFile.getFilePathJsonArray().length() > 0) {
                    intent.putExtra(InfoConstants.ExtraKeys.PAGER_TITLE, appInfo.getAppName());
                    intent.putExtra(InfoConstants.ExtraKeys.APP_ID, functionFile.getUuid());

                    intent.putExtra(InfoConstants.ExtraKeys.PIC_PATH, picPath);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getText(R.string.no_file_has_been_found), 1 * 1000).show();
                }
            }
        } catch (JSONException e) {
            Toast.makeText(AppInfoActivity.this, getText(R.string.no_file_has_been_found), 1 * 1000).show();
            e.printStackTrace();
        }
    }

    /**
     * Clears the container, then builds one image view per path when imageMap holds no items for
     * the record. Each view gets click handling and path and record tags, and its ImageItem is
     * enqueued for async loading.
     */
    private void addChild4ScrollView(List<String> imgList, InfoDTO dto, ViewGroup parentView) {
        parentView.removeAllViews();

        List<Domain> imgItems = imageMap.get(dto.getUuid());
        if (!StringUtils.hasChildren(imgItems)) {
            imgItems = new ArrayList<Domain>();
            for (int index = 0; index < imgList.size(); index++) {
                RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_custom_layout_left_img, null);

                ImageView imageView = (ImageView) itemLayout.findViewById(R.id.left_img);
                imageView.setOnClickListener(this);

                // Two tags are set: the plain tag holds the path and the left_img key holds the
                // record, matching what onClick reads.
                imageView.setTag(imgList.get(index));
                imageView.setTag(R.id.left_img, dto);

                parentView.addView(itemLayout, index);

                ImageItem imageItem = new ImageItem(imgList.get(index), imageView, CacheManager.getInstance().getAppIconCache());

                iconLoadQueue.enqueue(imageItem);

                imgItems.add(imageItem);
            }
        }

        Log.e(TAG, "addChild4ScrollView imgItems" + imgItems);
    }

    /**
     * Builds a new list so that the backup list is never filtered in place. A row matches when its
     * whole JSON text contains the keyword, so text in column names matches too; for example, a
     * keyword equal to a column name matches every row that has that key.
     */
    private void handleSearchResult(String keyWord) {

        infoDTOs = new ArrayList<Domain>();

        if (StringUtils.hasChildren(allSearchDatas)) {

            for (Domain domain : allSearchDatas) {

                InfoDTO dto = (InfoDTO) domain;
                JSONObject obj = dto.getJsonInfo();
                if (obj != null && obj.toString().contains(keyWord)) {
                    // 1创建集合
                    infoDTOs.add(domain);
                }
            }
        }

        Log.d(TAG, "All data size=" + allSearchDatas.size() + " searched size=" + infoDTOs.size());

        // 2结果放入适配器解析显示
        listAdapter.setDomains(infoDTOs);
        listAdapter.notifyDataSetChanged();

        // The empty view now reads "no result" instead of the normal empty text; reset2NormalModel
        // changes it back.
        emptyView.setText(getString(R.string.no_result));

        StatService.onEvent(this, "search_info", "search_info", 1);
    }

    /**
     * Inflates the menu and hooks the search field to oQueryTextListener; returning true makes the
     * menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info_table_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_query);

        // 获得SearchView对象
        SearchView searchView = (SearchView) menuItem.getActionView();

        searchView.setQueryHint(getString(R.string.query_hint));
        searchView.setIconifiedByDefault(true);
        // 设置监听事件
        searchView.setOnQueryTextListener(oQueryTextListener);

        // 定位SearchView内部的子布局
        try {
            // The child lookups are guarded; if the view tree differs, only an info line is
            // logged.
            ViewGroup ll = (ViewGroup) searchView.getChildAt(0);
            ViewGroup child2 = (ViewGroup) ll.getChildAt(2);
            ViewGroup ll2 = (ViewGroup) child2.getChildAt(1);
        } catch (Exception e) {
            Log.i(TAG, "change searchview failure!");
        }

        return true;
    }

    /**
     * Query submit enters search mode and saves the normal list once, then filters either after
     * loading all rows or straight from the cached rows. Returning true marks the submit as
     * handled. Clearing the text restores normal mode.
     */
    SearchView.OnQueryTextListener oQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {

            Log.d(TAG, "query string is:" + query);

            // 主动查询
            currentModel = 1;
            // Only the first submit saves the list; later submits would otherwise save an earlier
            // search result as the backup.
            if (backupDTOs == null) {
                backupDTOs = infoDTOs;
            }

            if (allSearchDatas == null) {
                new SearchTask(query).execute();
            } else {
                handleSearchResult(query);
            }
            // 点击了动作参数传递进来的键盘搜索图标
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            if (!StringUtils.hasText(newText)) {
                // 恢复显示所有数据
                reset2NormalModel();
            }
            return false;
        }
    };

    /**
     * Help opens the help screen. Home in search mode restores the normal list and rebuilds the
     * menu instead of leaving; in normal mode it finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionItemSelected title is:" + item.getTitle());

        switch (item.getItemId()) {
        case R.id.item_help:
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("activity_id", 1002);
            intent.putExtra("title", getString(R.string.help_dialog_title));
            startActivity(intent);
            break;
        case android.R.id.home:
            if (currentModel == 1) {
                reset2NormalModel();
                this.invalidateOptionsMenu();
                return false;
            } else {
                this.finish();
            }
            break;
        }
        return true;
    }

    public void onQuery(MenuItem item) {

        Log.d(TAG, "select item is:" + item.getTitle());
        switch (item.getItemId()) {
        case R.id.menu_query:
            break;
        }
    }
    
    /**
     * Clears the image caches before the activity is torn down, so cached images are dropped when
     * the screen goes away.
     */
    @Override
    protected void onDestroy() {
        CacheManager.getInstance().clearAll();// 在Activity退出前清除缓存并回收
        super.onDestroy();
    }

    /**
     * Shows a message dialog that closes only through its positive button, because touches outside
     * are ignored.
     */
    @Override
    protected void dialogWithOutEvent(String title, String msg) {
        Dialog tempDialog = new AlertDialog.Builder(this).setTitle(title).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(msg).create();
        tempDialog.setCanceledOnTouchOutside(false);
        tempDialog.show();
        AppHelper.styleDialog(tempDialog);
    }

    /**
     * Builds or reuses a row. A new row is inflated for position 0, when there is no recycled
     * view, or when the recycled view contains img_loc_btn; otherwise the recycled view is
     * rebound. Every bind re-tags the buttons with the position and rewrites all texts, images and
     * location.
     */
    @Override
    public View updateViewInfo(Domain domain, int position, View view, ViewGroup parent) {
        View rootView;
        if (position == 0 || view == null || view.findViewById(R.id.img_loc_btn) != null) {

            rootView = getLayoutInflater().inflate(R.layout.activity_information_info_table_detail_row, parent, false);

            // 3动态生成TextView并加入线性布局
            TextView txtTemp;
            // Adds one text view per column from index 2, with a 20-pixel bottom margin; for
            // example, 5 columns give 3 detail lines.
            for (int i = 2; i < this.columns.length; i++) {
                txtTemp = (TextView) getLayoutInflater().inflate(R.layout.activity_information_info_table_detail_blank_view, null);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 20;
                txtTemp.setLayoutParams(params);

                ((ViewGroup) rootView.findViewById(R.id.detail_info_layout)).addView(txtTemp);
            }
        } else {
            rootView = view;
        }

        InfoDTO dto = (InfoDTO) domain;
        LinearLayout operationLayout = (LinearLayout) rootView.findViewById(R.id.info_table_operation_layout);
        TextView timeText = (TextView) rootView.findViewById(R.id.text_stanp);

        ImageButton editBtn = (ImageButton) operationLayout.findViewById(R.id.btn_modify);
        // Position tags are refreshed on every bind, because a reused view may have held another
        // row.
        editBtn.setTag(position);
        editBtn.setOnClickListener(editClickListener);

        ImageButton deleteBtn = (ImageButton) operationLayout.findViewById(R.id.btn_delete);
        deleteBtn.setTag(position);
        deleteBtn.setOnClickListener(deleteClickListener);

        ImageButton shareBtn = (ImageButton) rootView.findViewById(R.id.detail_share_password_btn);
        shareBtn.setTag(position);
        shareBtn.setOnClickListener(shareClickListener);

        // provide imge description title.
        RelativeLayout imageLayout = (RelativeLayout) rootView.findViewById(R.id.layout_left_img);

        TextView imgTitle = (TextView) imageLayout.findViewById(R.id.txt_left_img_title);
        // Label only: the app name in color and bold across its whole length.
        spannableString.clear();
        String appNameTitle = getString(R.string.app_name);
        spannableString.append(appNameTitle);
        spannableString.setSpan(colorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(styleSpanB, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        imgTitle.setText(spannableString);

        TextView nextRemindTitle = (TextView) rootView.findViewById(R.id.detail_txt_1);

        String reminds = getString(R.string.application_next_remind);
        spannableString.clear();
        spannableString.append(reminds);
        // With lunar records, the reminder is formatted as a lunar date on a new line; a date that
        // fails formatting falls back to the raw text. Other records use remind_date_space, and
        // records with no reminder show "-".
        if (StringUtils.hasText(dto.getReminds())) {
            if (dto.getFunctionFile() != null && dto.getFunctionFile().isLunar()) {
                try {
                    String lunarDate = LunarUtils.formatLunarDate(dto.getReminds());
                    spannableString.append("\n").append(getString(R.string.remind_date, lunarDate));
                } catch (IllegalArgumentException e) {
                    spannableString.append("\n").append(getString(R.string.remind_date, dto.getReminds()));
                    e.printStackTrace();
                }

            } else {
                spannableString.append(getString(R.string.remind_date_space, dto.getReminds()));
            }

        } else {
            spannableString.append("-");
        }

        // Styling covers only the label's length, so the date part stays plain.
        spannableString.setSpan(colorSpan, 0, reminds.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(styleSpanB, 0, reminds.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextRemindTitle.setText(spannableString);

        LinearLayout imageContainerLayout = (LinearLayout) imageLayout.findViewById(R.id.item_container);

        // A record with no files hides the image block; otherwise the block is shown and filled
        // only when the record has an image list.
        if (dto.getFileCount() == 0) {
            imageLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "filePaths=" + dto.getFunctionFile().getFilePaths());
            if (StringUtils.hasChildren(dto.getImgList())) {
                imageLayout.setVisibility(View.VISIBLE);
                addChild4ScrollView(dto.getImgList(), dto, imageContainerLayout);
            } else {
                imageLayout.setVisibility(View.GONE);
            }
        }

        JSONObject jsonDetail = dto.getJsonInfo();
        try {
            timeText.setText(dto.getTimeStanpStr());

            // 5.遍历LinearLayout并动态填充
            View childView;

            // The child count equals columns.length-2 for rows inflated here, so child i lines up
            // with columns[i+2]. A missing key (a NULL value) shows as empty.
            int childCount = ((ViewGroup) operationLayout.findViewById(R.id.detail_info_layout)).getChildCount();

            for (int i = 0; i < childCount; i++) {
                childView = ((ViewGroup) operationLayout.findViewById(R.id.detail_info_layout)).getChildAt(i);
                String detailValue = jsonDetail.has(this.columns[i + 2]) ? jsonDetail.getString(this.columns[i + 2]) : "";
                if (StringUtils.hasText(detailValue)) {
                    // Non-empty values start on a new line; empty values show as "-".
                    detailValue = "\n" + detailValue;
                } else {
                    detailValue = "-";
                }
                String fillString = getString(R.string.dot_space_format, this.columns[i + 2], detailValue);

                spannableString.clear();
                spannableString.append(fillString);
                // The styled range is the column name plus one character; for example, a
                // 4-character name styles indices 0 to 4.
                spannableString.setSpan(colorSpan, 0, this.columns[i + 2].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(styleSpanB, 0, this.columns[i + 2].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) childView).setText(spannableString);
            }

            RelativeLayout locLayout = (RelativeLayout) rootView.findViewById(R.id.loc_layout);
            TextView locTxt = (TextView) locLayout.findViewById(R.id.loc_txt);

            spannableString.clear();
            String locFormatStr = getString(R.string.loc_address_lab);
            // The label is styled up to where the placeholder began. For example, a format whose
            // placeholder starts at index 6 styles characters 0 to 5, whatever the location text
            // is.
            int defLength = locFormatStr.indexOf("%1$s");
            String locText = locFormatStr.replace("%1$s", dto.getLocation());
            spannableString.append(locText);
            spannableString.setSpan(colorSpan, 0, defLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(styleSpanB, 0, defLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            locTxt.setText(spannableString);

            ImageButton mapImgBtn = (ImageButton) locLayout.findViewById(R.id.loc_address_btn);
            // The map button appears only when the location text is longer than 5 characters. Its
            // tag holds the function file's location object, which onClick passes to MapLauncher.
            if (!StringUtils.hasText(dto.getLocation()) || dto.getLocation().length() <= 5) {
                mapImgBtn.setOnClickListener(null);
                mapImgBtn.setVisibility(View.GONE);
            } else {
                mapImgBtn.setVisibility(View.VISIBLE);
                mapImgBtn.setTag(dto.getFunctionFile().getLocationObj());
                mapImgBtn.setOnClickListener(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the first row asks for focus, so the list starts at its first record.
        if (position == 0) {
            rootView.requestFocus();
        }
        return rootView;
    }

}
