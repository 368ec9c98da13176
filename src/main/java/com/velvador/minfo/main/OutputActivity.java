/*
 * Lists stored app packages with checkboxes and exports the checked ones through
 * AppHelper.exportInfo. Every package starts out selected. selectAppInfos is the selection shared
 * by the checkbox callback, row binding, the bottom-bar button state and ExportTask. ExportTask
 * runs the exports on a worker thread and posts per-package progress to handler, which rewrites
 * the progress dialog. When every export succeeds, the exported packages leave the list and the
 * selection is cleared.
 */
package com.velvador.minfo.main;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.view.BottomBar;

import java.util.ArrayList;
import java.util.List;

import app.db.InfoDatabase;
import app.support.AppHelper;
import app.ui.domain.DomainAdapter;
import util.BitmapUtils;

/**
 * Excel输出列表
 */
public class OutputActivity extends AbstractAdActivity implements
		DomainAdapter.ViewInfoUpdater, CompoundButton.OnCheckedChangeListener {

	/**
	 * 已选择要输出的包列表
	 */
	private List<Domain> selectAppInfos = new ArrayList<Domain>();

	/**
	 * 列表适配器
	 */
	private DomainAdapter listAdapter;
	/**
	 * 底部栏按钮
	 */
	private BottomBar bottomBtn;
	
	/**
	 * Replaced by the dialog that onPreExecute shows; handler and onPostExecute update whichever
	 * dialog this field holds.
	 */
	private ProgressDialog progressDialog = null;

	private void excelOutputDialog() {
		// Refuses to start the export with nothing selected.
		if (!StringUtils.hasChildren(selectAppInfos)) {
			Toast.makeText(this, R.string.please_select_export_package, 1000)
					.show();
			return;
		}
		Log.i("ExportLog", "size=" + selectAppInfos.size());
		new ExportTask(selectAppInfos).execute();
	}

	private void initBottomBar() {
		bottomBtn = (BottomBar) findViewById(R.id.bottom_bar_layout);
		// The bar is cleared and its listener reset first, so a repeated call does not add the
		// button twice.
		bottomBtn.clearButtons();
		bottomBtn
				.setOnButtonClickListener(null);
		// The string resource id also serves as the button's view id, which the click switch
		// matches.
		bottomBtn.addButton(R.string.excel_output, getString(R.string.excel_output), 0, View.VISIBLE, 1);
		bottomBtn.setOnButtonClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						switch (v.getId()) {
						case R.string.excel_output:
							excelOutputDialog();
							break;
						default:
							break;
						}

					}

				});
		// Disabled while nothing is selected; onCheckedChanged enables it again.
		if (selectAppInfos.isEmpty()) {
			bottomBtn.setButtonEnabled(R.string.excel_output, false);

		}
		bottomBtn.refresh();
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_output);
		loadMtgBannerAd(R.id.ad_banner_container);
		
		progressDialog = new ProgressDialog(this);
		
		List<Domain> domains = InfoDatabase.getInstance().queryAppInfos();
		// Every stored package begins selected. The adapter list and the selection are separate
		// lists that hold the same objects.
		selectAppInfos.addAll(domains);
		listAdapter = new DomainAdapter(domains);
		listAdapter.setViewUpdater(this);
		ListView listView = (ListView) findViewById(R.id.installedlistview);
		listView.setAdapter(listAdapter);
		TextView noPromptView = (TextView) findViewById(R.id.no_prompt_view);
		listView.setEmptyView(noPromptView);
		initBottomBar();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppInfo info = (AppInfo) buttonView.getTag();
		if (isChecked) {
			selectAppInfos.add(info);
		} else {
			// remove drops the first entry equal to this AppInfo.
			selectAppInfos.remove(info);
		}
		bottomBtn.setButtonEnabled(R.string.excel_output, !selectAppInfos.isEmpty());
		bottomBtn.refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View updateViewInfo(Domain domain, int position, View convertView, ViewGroup parent) {
		AppViewHolder viewHolder;
		AppInfo appInfo = (AppInfo) domain;
		if (null == convertView) {
			viewHolder = new AppViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.item_recovery_layout, null, true);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.package_icon_img);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.package_name_view);
			viewHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.item_select_checkBox);
			convertView.setTag(viewHolder);
		}
		viewHolder = (AppViewHolder) convertView.getTag();
		// The listener is detached before setChecked, so rebinding a recycled row does not fire
		// onCheckedChanged and change the selection. It is attached again afterwards.
		viewHolder.selectCheckBox.setOnCheckedChangeListener(null);
		viewHolder.selectCheckBox.setTag(appInfo);
		if (selectAppInfos.contains(appInfo)) {
			viewHolder.selectCheckBox.setChecked(true);
		} else {
			viewHolder.selectCheckBox.setChecked(false);
		}
		viewHolder.selectCheckBox.setOnCheckedChangeListener(this);
		// Icon lookup order: the cache first. A path containing "/" is then decoded as a file, and
		// any other text is taken as a drawable resource name. A failed decode shows default_icon.
		if (BitmapCache.hasBitmap(appInfo.getIconPath())) {
			Bitmap bitmap = BitmapCache.getBitmap(appInfo.getIconPath());
			viewHolder.iconView.setImageBitmap(bitmap);
		} else if (StringUtils.hasText(appInfo.getIconPath())) {
			Bitmap bitmap = null;
			if(appInfo.getIconPath().contains("/")) {
				bitmap = BitmapFactory.decodeFile(appInfo.getIconPath());
			} else {
				// A name with no matching drawable gives id 0, decodeResource returns null, and
				// the row falls back to default_icon.
				int rid = getResources().getIdentifier(appInfo.getIconPath(), "drawable", getPackageName());
				bitmap = BitmapFactory.decodeResource(getResources(),
						rid);
			}
			if (bitmap == null) {
				viewHolder.iconView
						.setImageResource(R.drawable.default_icon);
				viewHolder.nameView.setText(appInfo.getAppName());
				return convertView;
			}
			Bitmap bmp = BitmapUtils.createIcon(bitmap);
			viewHolder.iconView.setImageBitmap(bmp);
			// Only the created icon bmp is shown and cached under the path; the decoded source is
			// recycled.
			BitmapCache.putBitmap(appInfo.getIconPath(), bmp);
			bitmap.recycle();
		} else {
			viewHolder.iconView.setImageResource(R.drawable.default_icon);
		}
		viewHolder.nameView.setText(appInfo.getAppName());
		return convertView;
	}

	final class AppViewHolder {
		ImageView iconView;
		TextView nameView;
		CheckBox selectCheckBox;
	}

	private class ExportTask extends AsyncTask {

		public ExportTask(List<Domain> appInfos) {
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread, so progress reaches the UI as handler messages. what=2
			// before each export carries the name; what=1 afterwards carries the name, with arg1
			// set to 1 for success or 0 for failure.
			boolean allExported = true;
			for (Domain domain : selectAppInfos) {
				AppInfo appInfo = (AppInfo) domain;
				
				Message message = new Message();
				message.what = 2;
				message.obj = appInfo.getAppName();
				handler.sendMessage(message);
				
				int result = 0;
				if (AppHelper.exportInfo(appInfo)) {
					result = 1;
				} else {
					result = 0;
					allExported = false;
				}
				
				message = new Message();
				message.what = 1;
				message.obj = appInfo.getAppName();
				message.arg1 = result;
				handler.sendMessage(message);
			}
			// True only if every package exported; one failure makes the whole task report
			// failure.
			return allExported;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			StatService.onEvent(OutputActivity.this, "export_excel", "export_excel", 1);
			// result is the Boolean from doInBackground; Boolean.TRUE.equals avoids unboxing.
			if (Boolean.TRUE.equals(result)) {
				dialogWithOutEvent(
						getString(R.string.dialog_title),
						getString(R.string.export_save_success,
								"/miInfoExport"));
				// 从列表中移除已输出的包
				listAdapter.getDomains().removeAll(selectAppInfos);
				// Exported packages are removed from the adapter's list before the redraw. The
				// selection is cleared only afterwards, because removeAll needs it.
				listAdapter.notifyDataSetChanged();
				selectAppInfos.clear();
			} else {
				dialogWithOutEvent(
						getString(R.string.dialog_title),
						getString(R.string.export_save_failure));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate, non-cancelable dialog is shown on the UI thread before the
			// background work begins.
			progressDialog = ProgressDialog.show(OutputActivity.this, "",
					"", true, false);
		}
	}

	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may update
	 * progressDialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 is 1 for a successful export and 0 for a failed one.
				boolean result = msg.arg1 == 1 ? true : false;
				if (result) {
					progressDialog.setMessage(getString(
							R.string.export_message_success, msg.obj
									.toString()));
				} else {
					progressDialog.setMessage(getString(
							R.string.export_message_failure, msg.obj
									.toString()));
				}
				break;
			case 2:
				progressDialog.setMessage(getString(
						R.string.exporting_message, msg.obj.toString()));
			default:
				break;
			}
		}
	};
}
