/*
 * Shows where a zip backup will be written, draws a pie chart of used versus free bytes on the
 * chosen storage, and runs the backup from a bottom-bar button. initContentView sets the layout
 * and calls init, which must run loadSDPath before initPie because the pie reads the byte counts
 * loadSDPath fills in. loadSDPath also turns backupFilePath from a directory into the full zip
 * path. BackupTask later passes that path to doZip on a background thread, disabling the button
 * meanwhile and re-enabling it only after a failure.
 */
package com.velvador.minfo.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.common.SDUtils;
import com.velvador.minfo.view.BottomBar;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.io.File;
import java.util.Date;

import util.DateUtils;
import util.FileCopier;

public class BackupActivity extends AbstractAdActivity {
	private LinearLayout pieLayout;
	private long sdUsed = 0L;
	private long sdUnUsed = 0L;
	// 备份目录

	private String backupFilePath = InfoConstants.BACKUP_DIR_NAME;
	private String inSDPath = "";
	/**
	 * Fixed once per activity instance with a minute-precision stamp (the pattern yields 12
	 * digits), so repeated backups from the same screen all target the same file path.
	 */
	private String backFileName = "/minfoback" + DateUtils.format(new Date(), "-yyyyMMddHHmm")
			+ ".zip";
	private boolean isExSDExist = com.velvador.minfo.common.SDUtils.getExternalSdDir() != null;

	private BottomBar bottomBtn;
	private LinearLayout progressLayout;

	private static final String TAG = "Minfo.Log";

	/**
	 * Returns false on any exception, which drives the error branch of onPostExecute; the
	 * media-scan broadcast runs only after a successful zip so the new file gets indexed.
	 */
	private boolean doZip(String filePath, String zipFilePath) {
		try {
			FileCopier.zip(filePath, zipFilePath);

			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(zipFilePath)));
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private TextView backupPath;

	private void init() {
		backupPath = (TextView) findViewById(R.id.backup_path);
		// At this point backupFilePath still holds only the directory constant, because
		// loadSDPath, which prefixes the storage root, runs afterwards.
		if (com.velvador.minfo.common.SDUtils.getExternalSdDir() == null) {
			backupPath.setText(getString(R.string.backup_save_path,
					backupFilePath + backFileName));
			((TextView) findViewById(R.id.backup_path_msg))
					.setText(R.string.backup_can_not_see);
		} else {
			backupPath.setText(getString(R.string.backup_from_system_path,
					backupFilePath + backFileName));
			((TextView) findViewById(R.id.backup_path_msg))
					.setText(R.string.backup_from_system_path_msg);
		}
		loadSDPath();
		initPie();
		progressLayout = (LinearLayout) findViewById(R.id.progress_msg_layout);
		// 初始化底部按钮
		initBottomBar();
	}

	/**
	 * 加载底部按钮
	 */
	private void initBottomBar() {
		bottomBtn = (BottomBar) findViewById(R.id.bottom_bar_layout);
		bottomBtn.clearButtons();
		// Clearing the old listener before re-adding buttons keeps a repeated init from leaving a
		// stale handler bound.
		bottomBtn.setOnButtonClickListener(null); // 清空绑定事件
		// 按钮的id使用其文字的资源id
		bottomBtn.addButton(R.string.ok_to_backup, getString(R.string.ok_to_backup), 0, View.VISIBLE,
				1);

		bottomBtn.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Button ids are the string resource ids passed to addButton, so the click is
				// matched against R.string.ok_to_backup.
				if (id == R.string.ok_to_backup) {
					// A fresh task is created per click because an AsyncTask instance can execute
					// only once.
					new BackupTask().execute();
				}
			}
		});
		// 显示output
		bottomBtn.refresh();
	}

	private class BackupTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Source is the hidden .mInfos folder under the internal storage path; backupFilePath
			// is already the full zip path, set by loadSDPath.
			return doZip(inSDPath + "/.mInfos", backupFilePath);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			StatService.onEvent(BackupActivity.this, "backup_info", "backup_info", 1);
			TextView tv = null;
			// On success the button stays disabled so the same backup is not rerun; only failure
			// re-enables it for a retry.
			if (result) {
				tv = (TextView) progressLayout
						.findViewById(R.id.progress_explain);
				tv.setText(getString(R.string.backup_is_finish));
			} else {
				// 重新启用底部按钮
				bottomBtn.setButtonEnabled(R.string.ok_to_backup, true);
				bottomBtn.refresh();
				tv = (TextView) progressLayout
						.findViewById(R.id.progress_explain);
				tv.setText(getString(R.string.backup_is_error));
			}
			View pb = progressLayout
					.findViewById(R.id.recovery_progressbar);
			pb.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the button is disabled before any
			// zipping starts.
			super.onPreExecute();
			// 禁用底部按钮
			bottomBtn.setButtonEnabled(R.string.ok_to_backup, false);
			bottomBtn.refresh();
			// 显示提示
			progressLayout.setVisibility(View.VISIBLE);
			View pb = progressLayout
					.findViewById(R.id.recovery_progressbar);
			pb.setVisibility(View.VISIBLE);
		}
	}

	private void loadSDPath() {
		// get internal sdcard status
		File internalSD = com.velvador.minfo.common.SDUtils.getInternalSdDir();
		// If there is no internal storage, inSDPath stays empty and the zip source becomes
		// "/.mInfos".
		if (internalSD != null) {
			inSDPath = internalSD.getPath();
			Log.i(TAG, "internalSD=" + internalSD.getPath() + " size="
					+ com.velvador.minfo.common.SDUtils.getAvailableBytes(internalSD));
		}

		// get external sdcard status
		File externalSD = com.velvador.minfo.common.SDUtils.getExternalSdDir();

		if (externalSD != null) {
			sdUnUsed = com.velvador.minfo.common.SDUtils.getAvailableBytes(externalSD);
			// Used space is total minus available, e.g. 32 GiB total with 10 GiB free gives 22 GiB
			// used.
			sdUsed = com.velvador.minfo.common.SDUtils.getTotalBytes(externalSD) - sdUnUsed;
			// set the backup file path
			backupFilePath = externalSD.getPath() + backupFilePath;
			Log.i(TAG, "externalSD=" + externalSD.getPath() + " size="
					+ com.velvador.minfo.common.SDUtils.getAvailableBytes(externalSD));
		} else {
			sdUnUsed = com.velvador.minfo.common.SDUtils.getAvailableBytes(internalSD);
			sdUsed = com.velvador.minfo.common.SDUtils.getTotalBytes(internalSD) - sdUnUsed;
			// set the backup file path
			backupFilePath = inSDPath + backupFilePath;
		}

		// The directory is created before the file name is appended; doing it afterwards would
		// make mkdirs create a directory named like the zip.
		File backupDirFile = new File(backupFilePath);
		if (!backupDirFile.exists()) {
			backupDirFile.mkdirs();
		}
		// From here on backupFilePath is the complete zip path that BackupTask uses.
		backupFilePath = backupFilePath + backFileName;
	}

	private void initPie() {
		pieLayout = (LinearLayout) findViewById(R.id.pinchart1);

		// Value order matches the colour order passed to buildCategoryRenderer: red for used,
		// green for free.
		double[] values = new double[] { sdUsed, sdUnUsed };
		String title = "xueyactrl";
		CategorySeries series = buildCategoryDataset(title, values);

		DefaultRenderer renderer = buildCategoryRenderer(new int[] { Color.RED, Color.GREEN });

		View view = ChartFactory.getPieChartView(BackupActivity.this, series, renderer);

		// setTextAlignment only exists from API 17, and this check admits only API 18 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}

		pieLayout.removeAllViews();
		pieLayout.addView(view, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置扇区数据
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values) {
		CategorySeries series = new CategorySeries(title);
		// Labels show megabytes via integer division, e.g. 5,368,709,120 bytes / 1024 / 1024 =
		// 5120, while the slice values stay in bytes.
		series.add(getString(R.string.used_space, sdUsed / 1024 / 1024), values[0]);
		series.add(getString(R.string.free_space, sdUnUsed / 1024 / 1024), values[1]);
		return series;
	}

	/**
	 * 设置表格样式
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(getResources().getInteger(R.integer.label_text_size));
		renderer.setLabelsColor(Color.BLUE);
		renderer.setLegendTextSize(getResources().getInteger(R.integer.label_text_size));
		renderer.setPanEnabled(false);
		renderer.setShowLabels(true);
		renderer.setZoomButtonsVisible(false);
		renderer.setChartTitle(getString(R.string.storage_space));
		renderer.setChartTitleTextSize(getResources().getInteger(R.integer.label_title_size));
		// AChartEngine reads the margins as top, left, bottom, right.
		renderer.setMargins(new int[] { 20, 30, 15, 0 });

		// One series renderer per colour, applied to pie slices in the order they were added.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_backup);
		// 显示mtg广告
		loadMtgBannerAd(R.id.mtg_banner_ad);

		// init runs after setContentView because every findViewById call in it needs the inflated
		// layout.
		init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		// Adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.backup_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionItemSelected title is:" + item.getTitle());
		// Opens RecoveryActivity with a flag marking that it was reached from this screen; true is
		// returned for every item, so all selections count as handled.
		if (item.getItemId() == R.id.action_settings) {
			Intent recovery = new Intent(this, RecoveryActivity.class);
			recovery.putExtra("from_backup_view", true);
			startActivity(recovery);
		}
		return true;
	}
}
