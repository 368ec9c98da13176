/*
 * Lists backup zip files and either restores one into the app database or shares it.
 * loadRecoveryList gathers .zip files from the external SD backup folder (when one exists) and the
 * internal one, newest first. Tapping a row makes it the single selection held in selectPosition
 * and enables the bottom button. When opened from the backup screen, the button shares the chosen
 * file; otherwise it starts RestoreTask. That task's background step unzips the archive and merges
 * the backup database into InfoDatabase table by table. The merge keeps existing records, adds
 * missing ones by uuid, and copies tables whose columns differ under a new numbered name.
 */
package com.velvador.minfo.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.common.SDUtils;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.TimeSelectInfo;
import com.velvador.minfo.view.BottomBar;
import app.db.InfoDatabase;
import app.support.AppHelper;
import app.ui.domain.DomainAdapter;
import app.ui.domain.DomainAdapter.ViewInfoUpdater;
import util.FileCopier;
import infodb.InfoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecoveryActivity extends AbstractAdActivity implements ViewInfoUpdater {

	private final static String TAG = "Minfo.Log";

	private DomainAdapter listAdapter;

	private ListView recoverList;

	/**
	 * Evaluated once when the activity is constructed; it decides whether the external folder is
	 * scanned.
	 */
	private boolean isExSDExist = SDUtils.getExternalSdDir() != null;

	/**
	 * Index of the chosen list row, or -1 for none; the bottom button acts only when it is above
	 * -1.
	 */
	private int selectPosition = -1;

	/**
	 * Starts as the external SD backup folder and is switched to the internal one in
	 * loadRecoveryList. It is then the folder that restoreDatas unzips into.
	 */
	private String backDir = null;

	private InfoDatabase infoDatabase;

	private BottomBar bottomBtn;

	private View progressLayout;

	/**
	 * True when started with the from_backup_view extra; the bottom button then shares the file
	 * instead of restoring it.
	 */
	private boolean isFromBackup = false;

	public RecoveryActivity() {
		super();
		backDir = SDUtils.getExternalSdAbsolutePath()+InfoConstants.BACKUP_DIR_NAME ;

		this.infoDatabase = InfoDatabase.getInstance();
	}

	private void restoreDatas(String zipFile) throws Exception {
		try {
			// Extracts the whole archive into tmpData under backDir. The backup database is then
			// opened from the .db folder inside it, through the path set in
			// InfoConstants.customStoragePath.
			FileCopier.unzip(zipFile, backDir + "/" + "tmpData", "");
			InfoConstants.customStoragePath = backDir + "/tmpData" +"/.db/"+ "infos_database.db";
			InfoDao dao = new InfoDao(InfoConstants.customStoragePath);
			List<Domain> appInfos = dao.queryAppInfos();
			// Each backup table is handled in one of three ways, checked in order: absent locally,
			// present with different columns, or present with the same columns.
			for (Domain domain : appInfos) {
				AppInfo info = (AppInfo) domain;
				// 如果不存在与当前版本中的表，则无需合并
				if (this.infoDatabase.queryAppByName(info.getAppName()) == null) {
					this.createNewTable(dao, info, false);
					continue;
				}

				// 如果存在表，则表字段结构必须一致才能合并
				String[] columns = dao.getTableColumns(info.getAppName());
				String[] cColumns = this.infoDatabase.queryColumnNames(info.getAppName());
				// The length test comes first, so arrays of different size skip the element
				// comparison. Any mismatch copies the backup table under a new name rather than
				// mixing rows into the local one.
				if (columns.length != cColumns.length || !StringUtils.compareArray(columns, cColumns)) {
					this.createNewTable(dao, info, true);
					continue;
				}

				// 查找备份表中的所有的uuid列表
				List<Domain> infoDtos = dao.queryTableRecords(info.getAppName());
				for (Domain temp : infoDtos) {
					InfoDTO dto = (InfoDTO) temp;
					// 查找当前表中是否有相同的uuid
					InfoDTO tdto = (InfoDTO) this.infoDatabase.queryInfoByUuid(info.getAppName(), dto.getUuid());
					// Records whose uuid already exists in the local table are skipped, so
					// restoring the same backup twice adds nothing the second time.
					if (tdto != null) {
						continue;
					}
					// 拼装数据
					String[] values = new String[columns.length];
					// Values follow the backup column order. The first two columns take the uuid
					// and timestamp, and each later column is read from the record's JSON by its
					// name; a key that cannot be read becomes an empty string.
					values[0] = dto.getUuid();
					values[1] = dto.getTimeStanp() + "";
					for (int i = 2; i < columns.length; i++) {
						try {
							values[i] = dto.getJsonInfo().getString(columns[i]);
						} catch (Exception e) {
							e.printStackTrace();
							values[i] = "";
						}
					}
					// 添加记录
					this.infoDatabase.insertIntoTable(info.getAppName(), columns, values);
					// Each inserted record also registers its function file.
					this.infoDatabase.insertFunctionFile(dto.getFunctionFile());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so restoreFile8Datas can report the failure.
			throw e;
		}
	}

	private boolean restoreFile8Datas(String from, String to) {
		boolean restoreFlag = false;
		try {
			Log.d(TAG, "srcFileName=" + from + "\ntoDirName=" + to);
			// The archive is unpacked here with the ".db" argument, and again inside restoreDatas
			// into tmpData.
			FileCopier.unzip(from, to, ".db");
			RecoveryActivity.this.restoreDatas(from);
			restoreFlag = true;
		} catch (Exception e) {
			// Any exception in either step yields false, which RestoreTask shows as a restore
			// error before re-enabling the button.
			restoreFlag = false;
			e.printStackTrace();
		}
		return restoreFlag;
	}

	private void createNewTable(InfoDao infoDao, AppInfo info, boolean isRename) {
		// Captured before any rename: records are read from the backup table under this original
		// name and written under the possibly renamed one.
		String appName = info.getAppName();
		if (isRename) {
			int index = 1;
			// Finds the first free numeric suffix. Example: with Notes and Notes1 present locally,
			// index ends at 2 and the copy is named Notes2.
			while (this.infoDatabase.queryAppByName(info.getAppName() + index) != null) {
				index++;
			}
			info.setAppName(appName + index);
		}
		info.jsonString2List();
		this.infoDatabase.insertAppInfo(info);

		// 查找备份表中的所有的uuid列表
		List<Domain> infoDtos = infoDao.queryTableRecords(appName);
		for (Domain temp : infoDtos) {
			InfoDTO dto = (InfoDTO) temp;
			// 拼装数据
			String[] columns = infoDao.getTableColumns(appName);
			String[] values = new String[columns.length];
			values[0] = dto.getUuid();
			values[1] = dto.getTimeStanp() + "";
			for (int i = 2; i < columns.length; i++) {
				try {
					values[i] = dto.getJsonInfo().getString(columns[i]);
				} catch (Exception e) {
					e.printStackTrace();
					values[i] = "";
				}
			}

			// 添加记录
			this.infoDatabase.insertIntoTable(info.getAppName(), columns, values);
			this.infoDatabase.insertFunctionFile(dto.getFunctionFile());
		}
	}

	private void initBottomBar() {
		bottomBtn = (BottomBar) findViewById(R.id.m_bottombar);
		bottomBtn.clearButtons();
		// The listener is cleared along with the buttons, so rebuilding the bar leaves only the
		// one set below.
		bottomBtn.setOnButtonClickListener(null);
		String buttonText = this.getString(R.string.ib_submit);
		if (isFromBackup) {
			buttonText = this.getString(R.string.ib_backshare);
		}
		// The single button keeps the ib_submit id in both modes and only its label changes, so
		// the click handler branches on isFromBackup.
		bottomBtn.addButton(R.string.ib_submit, buttonText, 0, View.VISIBLE, 1);
		bottomBtn.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewButton) {
				int btnId = viewButton.getId();
				if (btnId == R.string.ib_submit && selectPosition > -1) {
					if (isFromBackup) {
						shareFile(((TimeSelectInfo) listAdapter.getItem(selectPosition)).getFullPath());
						return;
					}
					new RestoreTask().execute();
				}
			}
		});
		// Starts disabled until a row is selected.
		bottomBtn.setButtonEnabled(R.string.ib_submit, false);
		bottomBtn.refresh();
	}

	private void initComponent() {
		recoverList = (ListView) findViewById(R.id.recoverList);
		listAdapter = new DomainAdapter();
		recoverList.setAdapter(listAdapter);
		listAdapter.setViewUpdater(this);
		TextView emptyView = (TextView) findViewById(R.id.emptyView);
		recoverList.setEmptyView(emptyView);
		recoverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The checkbox still shows its state from before this tap, as set in
				// updateViewInfo. Tapping the checked row clears the selection and disables the
				// button; tapping any other row selects it, and the redraw unchecks the previous
				// one.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.isChecked);
				boolean enable = false;
				if (checkBox.isChecked()) {
					selectPosition = -1;
					enable = false;
				} else {
					selectPosition = position;
					enable = true;
				}
				bottomBtn.setButtonEnabled(R.string.ib_submit, enable);
				bottomBtn.refresh();
				listAdapter.notifyDataSetChanged();
			}
		});

		progressLayout = findViewById(R.id.progressLayout);
	}

	/**
	 * Returns the non-directory entries ending in .zip; a missing folder yields an empty list.
	 */
	private List<Domain> loadAllBackupfile(String path) {
		File dir = new File(path);
		List<Domain> files = new ArrayList<Domain>();
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				Log.d(TAG, "loginDomain=" + InfoApplication.getLoginDomain());
				if (!file.isDirectory() && file.getName().endsWith(".zip")) {

					files.add(new TimeSelectInfo(file.getAbsolutePath(), file.getName()));
				}
			}
		}
		return files;
	}

	private void loadRecoveryList() {
		List<Domain> backupFiles = new ArrayList<Domain>();
		if (isExSDExist) {
			backupFiles.addAll(loadAllBackupfile(backDir));
		}
		// From here on, backDir points at the internal folder, which restoreDatas later uses.
		this.backDir = SDUtils.getInternalSdAbsolutePath() + InfoConstants.BACKUP_DIR_NAME ;
		backupFiles.addAll(loadAllBackupfile(backDir));
		// Sorts by getBackDate in descending order: with times 200 and 100, the 200 entry comes
		// first.
		Collections.sort(backupFiles, new Comparator<Domain>() {
			@Override
			public int compare(Domain arg0, Domain arg1) {
				TimeSelectInfo info1 = (TimeSelectInfo) arg0;
				TimeSelectInfo info2 = (TimeSelectInfo) arg1;
				long time1 = info1.getBackDate();
				long time2 = info2.getBackDate();
				if (time1 > time2) {
					return -1;
				}
				if (time1 < time2) {
					return 1;
				}
				return 0;
			}
		});
		// With no files the adapter is left untouched and the empty view shows.
		if (StringUtils.hasChildren(backupFiles)) {
			listAdapter.setDomains(backupFiles);
		} else {
			bottomBtn.setButtonEnabled(R.string.ib_submit, false);
			bottomBtn.refresh();
		}
	}

	private void shareFile(String fileName) {
		File file = new File(fileName);
		Log.d(TAG, "share file=" + fileName + " exist=" + file.exists() + " size="
				+ file.length());
		AppHelper.shareFile(RecoveryActivity.this, file);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_layout);
		// Read before initBottomBar, which picks the button label from it.
		this.isFromBackup = this.getIntent().getBooleanExtra("from_backup_view", false);
		if (this.isFromBackup) {
			this.getActionBar().setTitle(R.string.info_backup);
		}
		loadMtgBannerAd(R.id.adsArea);
		// Order matters: loadRecoveryList uses both the adapter from initComponent and the bar
		// from initBottomBar.
		initComponent();
		initBottomBar();
		loadRecoveryList();
	}

	private class RestoreTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Runs off the main thread and reads selectPosition as it stands at that moment; the
			// button only starts this task when it is above -1.
			String fileName = ((TimeSelectInfo) listAdapter.getItem(selectPosition)).getFullPath();
			return restoreFile8Datas(fileName, SDUtils.getInternalSdAbsolutePath()
					+ "/.mInfos");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The event is recorded whether or not the restore worked.
			StatService.onEvent(RecoveryActivity.this, "restore_info", "restore_info", 1);
			// On success the button stays disabled; only a failure re-enables it for another try.
			if (result) {
				((TextView) progressLayout.findViewById(R.id.progressTxt)).setText(getString(R.string.recovery_su));
			} else {
				bottomBtn.setButtonEnabled(R.string.ib_submit, true);
				bottomBtn.refresh();
				((TextView) progressLayout.findViewById(R.id.progressTxt))
						.setText(getString(R.string.recovery_err));
			}
			progressLayout.findViewById(R.id.myPrgsBar).setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled before the work starts, so a second restore cannot begin while one is
			// running.
			bottomBtn.setButtonEnabled(R.string.ib_submit, false);
			bottomBtn.refresh();
			progressLayout.setVisibility(View.VISIBLE);
			progressLayout.findViewById(R.id.myPrgsBar).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public View updateViewInfo(Domain info, int position, View convertView, ViewGroup adapter) {
		View v = convertView;
		if (v == null) {
			v = getLayoutInflater().inflate(R.layout.item_checkview_layout, adapter, false);
		}
		TimeSelectInfo sinfo = (TimeSelectInfo) info;
		Log.d(TAG, "file=" + sinfo.getFullPath());
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.isChecked);

		// The checkbox is always set from selectPosition, so a recycled row never keeps an old
		// check.
		if (selectPosition == position) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		((TextView) v.findViewById(R.id.itemName)).setText(sinfo.getSelectName());
		return v;
	}

}
