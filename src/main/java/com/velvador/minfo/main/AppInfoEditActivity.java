/*
 * Edits the schema of an existing record table: its name, icon and columns, where columns can be
 * added, renamed, retyped or deleted. The AppInfo is looked up by the uuid passed in the intent,
 * and its property list feeds a DomainAdapter that calls back into updateViewInfo to bind each
 * row. Edits pile up on the PropertyDomain objects (new name, new type), in newList, in
 * delProperties and in the tableHasChanged flag. Saving from the menu runs handleTableModify,
 * which validates the edits, adds new columns at once and then rebuilds the table on a background
 * task before finishing with RESULT_OK.
 */
package com.velvador.minfo.main;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.PropertyDomain;

import app.db.InfoDatabase;
import util.BitmapUtils;
import app.support.AppHelper;
import app.ui.domain.DomainAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//参考应用的详细信息Activity,修改和参数修改和保存需要用到的方法都在此类中定义.
public class AppInfoEditActivity extends AbstractPhotoActivity implements
		DomainAdapter.ViewInfoUpdater, View.OnClickListener {

	private ListView listView;
	private DomainAdapter listAdapter;
	private EditText appName;
	private Button appNameBtn;
	private Button appIconBtn;
	private ImageButton addColumnBtn;
	private ImageView appIcon;
	private final String TAG = "Minfo.Log";
	/**
	 * Uuid read from the "activity.record_management" intent extra; it selects which AppInfo is
	 * edited.
	 */
	private String appUuid;

	/**
	 * Column names of the table named after appInfo's current name, queried once in initComponent.
	 */
	private String columns[];
	/**
	 * Shared domain object that is edited in place; handleTableModify stores the new name and
	 * property list on it before the rebuild.
	 */
	private AppInfo appInfo = null;
	private InfoDatabase infoDatabase;
	/**
	 * Existing columns whose deletion the user confirmed in handleDelete.
	 */
	private List<Domain> delProperties = new ArrayList<Domain>();
	/**
	 * One watcher per recycled EditText, so updateViewInfo can detach the watcher of a row's
	 * previous property before reusing the view; otherwise typing would rename the wrong property.
	 */
	private Map<EditText, TextWatcher> textWatcherMap = new HashMap<EditText, TextWatcher>();

	private ProgressDialog progressDialog = null;
	/**
	 * Columns added in this session and not yet in the database; membership tells new rows from
	 * existing ones in rename, delete and save.
	 */
	List<PropertyDomain> newList = new ArrayList<PropertyDomain>();

	/**
	 * Prefix for placeholder column names; with addCount it yields "new_cloumn_1", "new_cloumn_2"
	 * and so on.
	 */
	private static final String NEW_COLUMN_NAME = "new_cloumn_";

	/**
	 * Set by a type change, a confirmed delete or an icon pick, and widened in handleTableModify;
	 * if it is still false at save time the activity just finishes.
	 */
	private boolean tableHasChanged;
	/**
	 * Only ever incremented, so placeholder names stay unique in this activity even after new rows
	 * are deleted.
	 */
	private int addCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.dialog_table_edit);
		appUuid = getIntent().getStringExtra("activity.record_management");
		// appInfo must be found before setupActionBar and initComponent, because both read it; a
		// null result would make them throw a NullPointerException.
		appInfo = (AppInfo) InfoApplication.findDomainByUuid(appUuid);
		setupActionBar();

		initComponent();
		// Created here and only shown and dismissed by SaveTableTask.
		progressDialog = new ProgressDialog(this);

	}

	private void initComponent() {

		infoDatabase = InfoDatabase.getInstance();
		columns = infoDatabase.queryColumnNames(appInfo.getAppName());

		appName = (EditText) findViewById(R.id.info_edit_app_name);
		appName.setText(appInfo.getAppName());
		appNameBtn = (Button) findViewById(R.id.info_edit_app_name_btn);

		appNameBtn.setOnClickListener(this);

		appIconBtn = (Button) findViewById(R.id.app_update_icon_btn);
		appIconBtn.setOnClickListener(this);

		addColumnBtn = (ImageButton) findViewById(R.id.info_edit_add_column_btn);
		addColumnBtn.setOnClickListener(this);

		appIcon = (ImageView) findViewById(R.id.app_update_icon);

		// Cached bitmap for the icon path; when there is none, the launcher icon is shown.
		Bitmap bitmap = BitmapCache.getBitmap(appInfo.getIconPath());
		if (bitmap != null) {

			appIcon.setImageDrawable(new BitmapDrawable(bitmap));
		} else {
			appIcon.setImageResource(R.drawable.ic_launcher);
		}

		listView = (ListView) findViewById(R.id.info_edit_table_property_list);

		listAdapter = new DomainAdapter();
		// Registers this activity so the adapter builds each row through updateViewInfo.
		listAdapter.setViewUpdater(AppInfoEditActivity.this);

		listView.setAdapter(listAdapter);

		loadPropertyDatas();
	}

	private void setupActionBar() {

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		getActionBar().setTitle(getString(R.string.add_record_title,
				appInfo.getAppName()));

	}

	private void setAppIcon(Drawable drawable) {
		appIcon.setImageDrawable(drawable);
	}

	public void loadPropertyDatas() {

		// Parses appInfo's stored JSON into its property list before that list is given to the
		// adapter.
		appInfo.jsonString2List();

		List<Domain> propertyDomains = appInfo.getPropertyDomainList();

		// Rows added later go through appInfo.addPropertyDomain, followed only by
		// notifyDataSetChanged on this adapter.
		listAdapter.setDomains(propertyDomains);
		listAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.info_edit_app_name_btn:
			appName.setEnabled(true);

			break;
		case R.id.app_update_icon_btn:
			// The picked image comes back through picCallback.
			showPickDialog(R.string.icon_setting);

			break;
		case R.id.info_edit_add_column_btn:

			// For example, the third click creates a TEXT column named "new_cloumn_3", which is
			// added to both appInfo and newList.
			PropertyDomain property = new PropertyDomain(NEW_COLUMN_NAME
					+ (++addCount), DataTypeEnum.TEXT);
			appInfo.addPropertyDomain(property);
			newList.add(property);

			listAdapter.notifyDataSetChanged();

			// Scrolls so the newly appended last row is visible.
			listView.setSelection(listAdapter.getCount());
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when the save task has been started; it returns false on a validation
	 * failure, when nothing changed (after finishing), or when adding a column fails.
	 */
	private boolean handleTableModify() {
		// 统计百度SDK修改记录
		StatService.onEvent(this,"update_table", "update_table", 1);
		if (!StringUtils.hasText(appName.getText().toString())) {

			Toast.makeText(this, getString(R.string.info_name_isrequire), 1000)
					.show();
			return false;
		} else {
			if (!StringUtils.isValidTableNameOrColumnName(appName.getText()
					.toString())) {
				Toast.makeText(this, 2131492914, 1000).show();
				return false;
			}
		}

		String newAppName = appName.getText().toString();

		// Uses |= so that a rename can set the flag but can never clear a flag set earlier by a
		// type change, delete or icon pick.
		tableHasChanged |= !(appInfo.getAppName().equals(newAppName));

		List<Domain> domains = listAdapter.getDomains();

		// Pass one rejects any invalid typed column name; any non-empty typed name counts as a
		// change, even one equal to the old name.
		boolean noNewPropertyName = true;
		for (Domain domain : domains) {

			PropertyDomain property = (PropertyDomain) domain;

			if (StringUtils.hasText(property.getNewPropertyName())
					&& !StringUtils.isValidTableNameOrColumnName(property
							.getNewPropertyName())) {
				Toast.makeText(this, R.string.tablename_column_name_required,
						1000).show();
				return false;
			} else if (StringUtils.hasText(property.getNewPropertyName())) {
				noNewPropertyName = false;
			}
		}

		tableHasChanged |= !noNewPropertyName;

		tableHasChanged |= !newList.isEmpty();

		// Nothing changed, so the activity closes without touching the database.
		if (!tableHasChanged) {
			this.finish();
			return false;
		}
		// Pass two adds new columns to the database right away; renames and type changes of
		// existing columns are left to rebuildAppTable.
		for (Domain domain : domains) {

			PropertyDomain property = (PropertyDomain) domain;

			if (newList.contains(property)) {
				Log.d(TAG, "add column=" + property.getPropertyName());
				if (!addNewColumn(property)) {
					// Stops at the first failed add; columns added in earlier iterations are not
					// undone here, but are no longer new.
					return false;
				}
				newList.remove(property);
			}

			if (property.getNewDataType() == null) {
				// Defaults the new type to the current one, so the comparisons below and the
				// rebuild always see a type.
				property.setNewDataType(property.getDataType());
			}

			String selection = null;

			if (property.getNewDataType() == DataTypeEnum.SELECTION
					&& property.getNewDataType() != property.getDataType()) {

				// Switching to SELECTION builds the options from the column's distinct existing
				// values; for example, "a" and "b" give "a,b" once the trailing comma is trimmed.
				List<String> selectList = infoDatabase.queryDistinctColumn(
						appInfo.getAppName(), property.getPropertyName());

				if (!StringUtils.hasChildren(selectList)) {
					// With no existing values, the selections are left as they were.
					continue;
				}
				StringBuilder selectBuilder = new StringBuilder();
				for (String str : selectList) {
					selectBuilder.append(str + ",");
				}
				selection = selectBuilder.substring(0,
						selectBuilder.length() - 1);

			} else if (property.getNewDataType() != DataTypeEnum.SELECTION
					&& DataTypeEnum.SELECTION == property.getDataType()) {

				// Switching away from SELECTION clears the option list.
				selection = null;

			} else {
				// No change into or out of SELECTION, so the selections stay untouched.
				continue;
			}

			property.setSelections(selection);

		}

		// The rebuild in SaveTableTask reads this new list and name from appInfo.
		appInfo.setNewPropertyDomainList(domains);
		appInfo.setNewAppName(newAppName);

		modifyTableProperty();

		return true;

	}

	/**
	 * Shows a dialog whose OK button only dismisses it.
	 */
	@Override
	protected void dialogWithOutEvent(String title, String msg) {

		Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setMessage(msg).create();
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
		AppHelper.styleDialog(dialog);
	}

	private boolean addNewColumn(PropertyDomain property) {

		// Uses the typed name when there is one, else the current name; afterTextChanged also
		// copies typed text into propertyName for new rows.
		String propertyName = property.getPropertyName();

		if (StringUtils.hasText(property.getNewPropertyName())) {
			propertyName = property.getNewPropertyName();
		}

		if (!StringUtils.hasText(propertyName)) {
			Toast.makeText(this, getString(R.string.info_name_isrequire),
					1000).show();
			return false;
		} else {
			if (!StringUtils.isValidTableNameOrColumnName(propertyName)) {
				Toast.makeText(this, R.string.tablename_column_name_required,
						1000).show();
				return false;
			}
		}

		// Checks only against the current names of columns that were not added in this session, so
		// typing "price" when an existing column is named "price" is rejected.
		List<Domain> list = listAdapter.getDomains();
		for (Domain p : list) {
			PropertyDomain newProperty = (PropertyDomain) p;
			if (!newList.contains(newProperty)) {

				if (propertyName.equals(newProperty.getPropertyName())) {
					Toast.makeText(this, R.string.repeat_column_name, 1000)
							.show();
					return false;
				}
			}
		}

		try {
			infoDatabase.addPropertyColumn(appInfo, property);
		} catch (Exception e) {

			// A database error aborts the save and shows the save_failed message.
			Toast.makeText(this, R.string.save_failed, 1000).show();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void handleDelete(final int position) {
		final PropertyDomain property = (PropertyDomain) (listAdapter
				.getItem(position));

		// A new column has nothing in the database yet, so it is removed without asking; an
		// existing column needs confirmation first.
		if (newList.contains(property)) {
			listAdapter.removeDomain(position);
			newList.remove(property);
		} else {

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.confirm_delete_title))
					.setMessage(getString(R.string.confirm_delete_msg, property.getPropertyName()))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// position and property are captured when the dialog is built and used
							// only if the user confirms.
							delProperties.add(property);
							listAdapter.removeDomain(position);

							tableHasChanged = true;
						}

					}).setNegativeButton(R.string.cancel, null).create();
			dialog.show();

			AppHelper.styleDialog(dialog);
		}

	}

	/**
	 * 更改表对应的属性
	 */
	private void modifyTableProperty() {
		new SaveTableTask().execute();
	}

	/**
	 * Shows the progress dialog on the UI thread, rebuilds the table in the background, then
	 * dismisses the dialog, shows a toast, sets RESULT_OK and finishes.
	 */
	private class SaveTableTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.application_updating));
			progressDialog.show();

		}

		@Override
		protected Object doInBackground(Object... params) {

			// Rebuilds from the new name and property list that handleTableModify set on appInfo.
			infoDatabase.rebuildAppTable(appInfo);

			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();

			boolean isSuccess = (Boolean) result;

			int msgRes = R.string.application_update_successed;

			if (!isSuccess) {
				msgRes = R.string.application_update_failed;
			}

			Toast.makeText(AppInfoEditActivity.this, msgRes, 2000).show();

			// Set after the toast, before finish, so the calling activity receives RESULT_OK.
			AppInfoEditActivity.this.setResult(RESULT_OK);
			AppInfoEditActivity.this.finish();

		}

	}

	/**
	 * One listener shared by all rows; the row position comes from the tag set in updateViewInfo,
	 * and deletes are refused while only one row remains, so the table keeps at least one column.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listAdapter.getCount() <= 1) {
				Toast.makeText(AppInfoEditActivity.this,
						getString(R.string.delete_tips), 2000).show();
				return;
			}
			int position = Integer.parseInt(v.getTag().toString());
			handleDelete(position);

		}
	};

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	final class ViewHolder {

		EditText nameEditText;
		RadioGroup typeRadioGroup;
		ImageButton deleteButton;

	}

	@Override
	public View updateViewInfo(Domain domain, int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		final PropertyDomain property = (PropertyDomain) domain;

		if (convertView == null) {
			LayoutInflater inflater = getLayoutInflater();
			convertView = inflater.inflate(R.layout.dialog_table_edit_item,
					parent, false);
			holder = new ViewHolder();
			holder.nameEditText = (EditText) convertView
					.findViewById(R.id.info_edit_table_property_item_text_et);
			holder.typeRadioGroup = (RadioGroup) convertView
					.findViewById(R.id.info_edit_table_property_item_datatype_select);
			holder.deleteButton = (ImageButton) convertView
					.findViewById(R.id.info_edit_table_property_item_delete_btn);
			convertView.setTag(holder);

		}

		holder = (ViewHolder) convertView.getTag();
		Log.i(TAG, "name=" + property.getPropertyName() + " newname="
				+ property.getNewPropertyName());
		// The old watcher is removed before setText, so loading this row's text never writes into
		// any property.
		TextWatcher t = textWatcherMap.get(holder.nameEditText);
		if (t != null) {
			holder.nameEditText.removeTextChangedListener(t);
		}

		// A new row whose name is still the placeholder shows an empty field with a hint; once
		// text is typed, propertyName takes that text, the prefix no longer matches, and the typed
		// name is shown.
		if (property.getPropertyName().startsWith(NEW_COLUMN_NAME)
				&& newList.contains(property)) {
			holder.nameEditText.setText("");
			holder.nameEditText.setHint(R.string.please_input_info_col_name);
		} else {

			holder.nameEditText.setText(StringUtils.hasText(property
					.getNewPropertyName()) ? property.getNewPropertyName()
					: property.getPropertyName());
		}

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Records the typed name as a rename; for new rows it also replaces propertyName,
				// which is what addNewColumn and the duplicate check read.
				property.setNewPropertyName(s.toString());
				Log.d(TAG, "new name1=" + s.toString());
				if (newList.contains(property)) {
					property.setPropertyName(s.toString());
				}

			}
		};
		textWatcherMap.put(holder.nameEditText, textWatcher);
		holder.nameEditText.addTextChangedListener(textWatcher);

		// Clears the listener before check() so the programmatic selection does not set
		// newDataType or tableHasChanged.
		holder.typeRadioGroup.setOnCheckedChangeListener(null);

		// Shows the pending type if there is one, else the stored type, else TEXT; each _EN
		// variant shares the radio button of its plain type.
		DataTypeEnum dataType = property.getDataType();

		if (property.getNewDataType() != null) {
			dataType = property.getNewDataType();
		}

		if (dataType == null) {
			dataType = DataTypeEnum.TEXT;
		}

		switch (dataType) {
		case TEXT:
			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_string);
			break;
		case DATE:
			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_date);
			break;
		case DATA:
			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_data);
			break;
		case SELECTION:
			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_selection);
			break;
		case TEXT_EN:

			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_string);

			break;
		case DATE_EN:

			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_date);
			break;
		case DATA_EN:

			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_data);
			break;
		case SELECTION_EN:

			holder.typeRadioGroup.check(R.id.info_edit_table_property_item_mold_selection);
			break;
		default:
			break;
		}

		holder.typeRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {

						case R.id.info_edit_table_property_item_mold_string: {
							property.setNewDataType(DataTypeEnum.TEXT);
						}
							break;
						case R.id.info_edit_table_property_item_mold_date: {
							property.setNewDataType(DataTypeEnum.DATE);
						}
							break;
						case R.id.info_edit_table_property_item_mold_data: {
							property.setNewDataType(DataTypeEnum.DATA);
						}
							break;
						case R.id.info_edit_table_property_item_mold_selection: {
							property.setNewDataType(DataTypeEnum.SELECTION);
						}
							break;
						default:
							break;
						}

						// Any user pick marks the table as changed, even re-picking the current
						// type.
						tableHasChanged = true;
					}

				});

		// The tag carries this row's position to deleteClickListener.
		holder.deleteButton.setTag(position);
		holder.deleteButton.setOnClickListener(deleteClickListener);

		return convertView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.appinfo_editor_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(TAG, "onOptionItemSelected title is:" + item.getTitle());

		switch (item.getItemId()) {
		case R.id.table_save_btn:
			if (handleTableModify()) {
				// Disabled only after a successful start, so a failed validation lets the user fix
				// the input and save again.
				item.setEnabled(false);// avoid clicked more times
			}
			break;
		// The Home button leaves without saving any edits.
		case android.R.id.home:
			finish();
			break;
		case R.id.appitem_manager_help:
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("activity_id", 1003);
			intent.putExtra("title", getString(R.string.add_record_title, ""));
			startActivity(intent);

		default:
			break;

		}

		// Every menu selection is reported as handled.
		return true;
	}

	@Override
	protected void picCallback(Bitmap bitmap) {
		// The original bitmap is recycled right after processing, so only newBitmap may be used
		// from here on.
		Bitmap newBitmap = BitmapUtils.createIcon(bitmap);
		bitmap.recycle();
		BitmapDrawable drawbale = new BitmapDrawable(newBitmap);

		// Caching under the icon path lets initComponent show the new icon the next time the
		// activity opens.
		BitmapCache.putBitmap(appInfo.getIconPath(), newBitmap);

		setAppIcon(drawbale);

		// Marks a change so that saving goes on to the rebuild even when no columns were edited.
		this.tableHasChanged = true;
	}

	@Override
	protected String getFilePath() {
		// When the icon path is empty or has no "/", a new one is stored on appInfo, built as
		// SD_ROOT_PATH + "/.mInfos/icon/" + current millis + ".mmm"; otherwise the existing path
		// is returned unchanged.
		if (!StringUtils.hasText(appInfo.getIconPath())
				|| !appInfo.getIconPath().contains("/")) {
			appInfo.setIconPath(new StringBuilder(InfoConstants.SD_ROOT_PATH)
			.append("/.mInfos/icon/").append(System.currentTimeMillis())
			.append(".mmm").toString());
		}

		return appInfo.getIconPath();
	}
}
