/*
 * Home screen showing a grid of module tiles; a tapped tile opens the backup, recovery or apps
 * screen, chosen by the tile's icon resource. initContentView builds the views and the grid
 * adapter, and the adapter calls back into updateViewInfo to draw each ModelInfo tile. onResume
 * reloads the tiles from InfoApplication.getDefaultDomains. The click listener reads that same
 * list by position, so the adapter and the application list must keep the same order. An update
 * check runs at most once per 24 hours, and onDestroy unregisters the checker and deletes a temp
 * folder under the SD root.
 */
package com.velvador.minfo.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.ModelInfo;
import com.velvador.minfo.widget.ColorImageView;

import app.support.AppHelper;
import app.support.UpdateChecker;
import app.ui.domain.DomainAdapter;
import util.BitmapUtils;
import util.FileCopier;

import java.io.File;
import java.util.List;

/**
 * 主界面Activity
 */
@Deprecated
public class MainActivity extends AbstractAdActivity implements View.OnClickListener, DomainAdapter.ViewInfoUpdater {

	private final static String TAG = "Minfo.Log";

	private TextView appComment;

	private GridView appGridView;

	// 当前正在处理的软件包
	private AppInfo currentAppInfo;

	/**
	 * Adapter for the tile grid; onResume replaces its domains, and updateViewInfo draws its rows.
	 */
	private DomainAdapter listAdapter;

	/**
	 * Created only when the daily update check fires, so it may stay null; onDestroy checks for
	 * that before unregistering.
	 */
	private UpdateChecker updateChecker;
	
	/**
	 * Request code that links the chooser started by showFileChooser to its result in
	 * onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 101;

	/**
	 * Excel输出列表选择架构二
	 */
	private void excelOutput2() {
		// Opens OutputActivity, where the user picks which packages to export.
		startActivity(new Intent(getApplicationContext(), OutputActivity.class));
	}

	private void loadUi() {
		initActionBarWithoutArrow(getString(R.string.app_name), null);
		// Home and up are switched off, so the action bar shows only the title with no navigation
		// arrow.
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	private void setAppComment() {
		String content = getString(R.string.about_comment);
	    SpannableString spanableInfo = new SpannableString(content);
	    // The highlight phrase must occur inside about_comment; otherwise start is -1 and setSpan
	    // rejects the range. The span covers start up to end, so both spans below colour and
	    // enlarge exactly that phrase.
	    int start = spanableInfo.toString().indexOf(getString(R.string.app_comment_highlight));
	    int end = start + getString(R.string.app_comment_highlight).length();
	    // parseColor reads the string as AARRGGBB, so the leading ff makes the colour fully
	    // opaque.
	    spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffab00")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spanableInfo.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.regular_text_size_large)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    appComment.setText(spanableInfo);
	}

	private void setHeader(Bitmap bm) {
		// The drawable is sized but not attached to any view.
		Drawable drawable = new BitmapDrawable(BitmapUtils.createIcon(bm));
		Resources res = getResources();
		// Both sides of the square bounds come from the min_size integer resource.
		drawable.setBounds(0, 0, res.getInteger(R.integer.min_size),
				res.getInteger(R.integer.min_size));
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_main);

		appComment = (TextView) findViewById(R.id.app_comment);
		setAppComment();
		
		appGridView = (GridView) findViewById(R.id.model_grid_view);

		// The adapter starts with no tiles; onResume supplies them.
		listAdapter = new DomainAdapter();
		listAdapter.setViewUpdater(this);
		appGridView.setAdapter(listAdapter);

		appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = null;
				// Looks the tile up by grid position in the application's default list rather than
				// in the adapter, then switches on its icon. Two icons lead to AppsActivity, and
				// any other icon makes the tap do nothing.
				switch (((ModelInfo) InfoApplication.getDefaultDomains()
						.get(position)).getModelIcon()) {
				case R.drawable.ic_backup:
					intent = new Intent(MainActivity.this, BackupActivity.class);
					break;
				case R.drawable.ic_recovery:
					intent = new Intent(MainActivity.this,
							RecoveryActivity.class);
					break;
				case R.drawable.domain_model_info:
				case R.drawable.ic_manager:
					intent = new Intent(MainActivity.this, AppsActivity.class);
					break;
				default:
					return;
				}

				startActivity(intent);
			}
		});
		
		Bitmap bitmap;
		// A header image saved at headerIconPath is used before the bundled default_header
		// drawable.
		File file = new File(InfoApplication.headerIconPath);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(InfoApplication.headerIconPath);
		} else {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_header);
		}
		setHeader(bitmap);

		// 24 * 60 * 60 * 1000L is 86,400,000 ms, and the L keeps the product in long arithmetic. A
		// last check 90,000,000 ms ago starts a new one; one 3,600,000 ms ago does not.
		if (System.currentTimeMillis() - AppHelper.getLastCheckUpdateTime() > 24 * 60 * 60 * 1000L) {
			// 最多一天检测一次版本
			updateChecker = new UpdateChecker(this, false);
			updateChecker.checkUpdate();
			// The time is stored right after the check starts, whatever its outcome, so the next
			// check waits a full day.
			AppHelper.saveCheckUpdateTime();
		}
		
		loadMtgBannerAd(R.id.ad_banner_container);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only FILE_SELECT_CODE is handled, and its Uri is read only on RESULT_OK; every request
		// code is then passed to the superclass.
		switch (requestCode) {
		case FILE_SELECT_CODE:
			if (resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				final Uri uri = data.getData();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Records on the application singleton that this screen was left with the back key.
		InfoApplication.getInstance().setHomePressed(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_app_button:
			// Started by an action string rather than a class, so an activity must declare this
			// action in its intent filter.
			startActivity(new Intent("START_APP_ADD_ACTIVITY"));
			break;
		case R.id.open_app_button:
			showFileChooser();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadUi();
		
		//百度统计
		StatService.setAppChannel(this, "market", true);
		// The timeout is given in seconds.
		StatService.setSessionTimeOut(60*10);//设置session间隔为10分钟
		StatService.setOn(this, StatService.EXCEPTION_LOG);//设置报错日志
		StatService.setDebugOn(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != updateChecker) {
			updateChecker.unregister();
		}
		// Deletes the .mInfos/temp folder under the SD root each time this activity is destroyed.
		FileCopier.deleteFile(new File(InfoConstants.SD_ROOT_PATH + "/.mInfos/temp"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings opens MiSettingActivity; the home item is consumed and does nothing.
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(getBaseContext(), MiSettingActivity.class));
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the tiles on every resume; an exception while loading is printed and not
		// rethrown.
		try {
			listAdapter.setDomains(InfoApplication.getDefaultDomains());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shareMe() {
		// Plain-text share sent through a chooser titled with the activity title;
		// FLAG_ACTIVITY_NEW_TASK starts the target in a new task.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_content_short));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	private void showFileChooser() {
		// Asks for any openable file type; if no app can handle the request, the
		// ActivityNotFoundException is caught and a toast is shown instead.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(
					Intent.createChooser(intent,
							getString(R.string.select_file)), FILE_SELECT_CODE);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(
					MainActivity.this,
					getString(R.string.cannot_find_file_manager),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void toggleMenu(View view) {
	}
	
	public void excelOutputDialogCallback(List<Domain> domains) {
		// Runs every export on the calling thread, updating the progress message before and after
		// each AppHelper.exportInfo call. Every element must be an AppInfo, or the cast throws.
		if (!StringUtils.hasChildren(domains)) {
			return;
		}

		final ProgressDialog dialog = ProgressDialog.show(this,
				getString(R.string.excel_output_progress_title), "", true, false);
		for (Domain domain : domains) {
			AppInfo appInfo = (AppInfo) domain;
			dialog.setMessage(getString(R.string.exporting_message, appInfo.getAppName()));
			if (AppHelper.exportInfo(appInfo)) {
				dialog.setMessage(getString(R.string.export_message_success, appInfo.getAppName()));
			} else {
				dialog.setMessage(getString(R.string.export_message_failure, appInfo.getAppName()));
			}
		}

		// The caller's list is emptied here, so it must be mutable.
		domains.clear();
		dialog.dismiss();
		// The completion dialog names /miInfoExport even when some exports failed.
		dialogWithOutEvent(getString(R.string.dialog_title), getString(R.string.export_save_success, "/miInfoExport"));
	}

	protected void unSurportDialog() {
		// A one-button notice that Excel export is not supported; the button only dismisses it.
		final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title)
				.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		}).setMessage(getString(R.string.unsuport_excel)).create();

		dialog.show();
		AppHelper.styleDialog(dialog);
	}
	
	@Override
	public View updateViewInfo(Domain domain, int position, View convertView, ViewGroup parent) {
		ModelViewHolder viewHolder;
		ModelInfo modelInfo = (ModelInfo) domain;

		// Inflates the tile and caches its three child views in a ModelViewHolder tag only for a
		// new view. Icon, tint, background and name are set on every call, so recycled views show
		// the current item.
		if (null == convertView) {
			viewHolder = new ModelViewHolder();
			convertView = getLayoutInflater().inflate(
					R.layout.item_model_layout, null, true);
			viewHolder.iconView = (ColorImageView) convertView
					.findViewById(R.id.model_icon_view);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.model_name_view);
			viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			convertView.setTag(viewHolder);
		}

		viewHolder = (ModelViewHolder) convertView.getTag();
		viewHolder.iconView.setImageResource(modelInfo.getModelIcon());
		viewHolder.iconView.setIconColor(getResources().getColor(R.color.title_transparent_bg));
		// mutate gives this tile its own background state, so setColor does not recolour the
		// drawable shared with other tiles. The background must be a GradientDrawable, or the cast
		// fails.
		GradientDrawable background = (GradientDrawable) viewHolder.container.getBackground().mutate();
		background.setColor(getResources().getColor(modelInfo.getModelBg()));
		viewHolder.nameView.setText(modelInfo.getModelName());
		return convertView;
	}
	
	/**
	 * Holds child views found once, so recycled tiles skip findViewById.
	 */
	final class ModelViewHolder {
		ColorImageView iconView;
		TextView nameView;
		RelativeLayout container;
	}
	
}
