/*
 * Builds a form for one record of a user table and writes it back. initContentView reads the table
 * and, outside ADD, the stored record and its reminder. It then adds one label and one value view
 * per column from index 2, so valueViews[i] always belongs to column i + 2. Option lists are
 * edited in SelectionsActivity under a request code that carries the column index. Date fields and
 * the reminder button both open selectTime from the base class and come back through timeCallback.
 * save encrypts every value and inserts or updates the row, then stores the reminder and schedules
 * the next alarm.
 */
package com.velvador.minfo.main;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.PropertyDomain;
import com.velvador.minfo.timeselector.RemindPeriod;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.db.InfoDatabase;
import app.support.AppHelper;
import util.CipherUtils;

/**
 * The record screen (action START_INFO_MONITOR_ACTIVITY): one field per column of the table
 * (extra activity.record_table = table uuid) by its type, and a reminder kept in the record's
 * files_func_info row. Mode extra AppInfoOperation: ADD inserts a record, MODIFY updates the
 * record KEY_ID, CHECK shows it read-only (also opened from the reminder notification).
 */
public class InfoMonitorActivity extends TimeAbstractActivity {

	/**
	 * Request code base for option edits: column 4 is sent as 0x300 + 4 and recovered by
	 * subtraction in onActivityResult.
	 */
	private static final int REQUEST_SELECTIONS = 0x300;

	private OperationMode mode;

	private AppInfo appInfo;

	/**
	 * In ADD this stays null until save sets it from the new row.
	 */
	private String recordUuid;

	/** Column names of the table; values start at index 2 (after _uuid and timestanp). */
	private String[] columns;

	/** The value view of each column from index 2: EditText, or Spinner for options. */
	private final List<View> valueViews = new ArrayList<View>();

	/**
	 * Null in ADD and when the record has no reminder row; in that case save inserts a new one.
	 */
	private FunctionFile functionFile;

	/** The picked reminder time (solar, "yyyy-MM-dd HH:mm"), null when none. */
	private String remindTime;

	private RemindPeriod remindPeriod = RemindPeriod.SINGLE_TIME;

	private boolean remindLunar;

	private Button remindButton;

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_info_monitor);
		Intent intent = getIntent();
		// The extra must name an OperationMode constant, or valueOf throws.
		mode = OperationMode.valueOf(intent.getStringExtra("AppInfoOperation"));
		recordUuid = intent.getStringExtra("KEY_ID");
		appInfo = InfoDatabase.getInstance().queryAppByUuid(intent.getStringExtra("activity.record_table"));
		if (appInfo.getAppName() == null) {
			// Finishing before columns is set leaves columns null, which onActivityResult checks
			// for.
			finish();
			return;
		}
		// Runs before any column's property is looked up below.
		appInfo.jsonString2List();
		columns = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());

		// Stays empty in ADD, so optString gives "" for every field.
		JSONObject values = new JSONObject();
		if (mode != OperationMode.ADD) {
			InfoDTO dto = (InfoDTO) InfoDatabase.getInstance().queryInfoByUuid(appInfo.getAppName(), recordUuid);
			if (dto == null) {
				finish();
				return;
			}
			values = dto.getJsonInfo();
			functionFile = InfoDatabase.getInstance().queryFunctionFile(appInfo.getAppName(), recordUuid);
		}
		int title = mode == OperationMode.ADD ? R.string.monitor_title_add
				: mode == OperationMode.MODIFY ? R.string.monitor_title_modify : R.string.monitor_title_check;
		getActionBar().setTitle(getString(title, appInfo.getAppName()));

		LinearLayout fields = (LinearLayout) findViewById(R.id.monitor_fields);
		for (int i = 2; i < columns.length; i++) {
			addField(fields, i, values.optString(columns[i]));
		}

		remindButton = (Button) findViewById(R.id.monitor_remind_btn);
		if (functionFile != null && StringUtils.hasText(functionFile.getRemindTime())) {
			remindLunar = functionFile.isLunar();
			remindTime = functionFile.getRemindTime();
			// An empty remind type keeps the SINGLE_TIME default.
			if (StringUtils.hasText(functionFile.getRemindType())) {
				remindPeriod = RemindPeriod.valueOf(functionFile.getRemindType());
			}
		}
		showRemind();

		Button save = (Button) findViewById(R.id.monitor_save);
		// In CHECK no listeners are set, so nothing can be saved or picked again.
		if (mode == OperationMode.CHECK) {
			save.setVisibility(View.GONE);
			remindButton.setEnabled(false);
		} else {
			remindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTime(v, remindTime);
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			});
		}
	}

	private DataTypeEnum typeOf(String column) {
		PropertyDomain property = appInfo.getPropertyDomain8Name(column);
		// A column with no property, or with no type, is shown as plain text.
		return property == null || property.getDataType() == null ? DataTypeEnum.TEXT : property.getDataType();
	}

	private void addField(LinearLayout fields, final int column, String value) {
		TextView label = new TextView(this);
		label.setText(columns[column]);
		fields.addView(label);

		boolean editable = mode != OperationMode.CHECK;
		switch (typeOf(columns[column])) {
		case SELECTION:
		case SELECTION_EN:
			LinearLayout row = new LinearLayout(this);
			Spinner spinner = new Spinner(this);
			spinner.setEnabled(editable);
			showOptions(spinner, appInfo.getPropertyDomain8Name(columns[column]), value);
			row.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (editable) {
				Button options = new Button(this);
				options.setText(R.string.monitor_edit_options);
				options.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(InfoMonitorActivity.this, SelectionsActivity.class);
						intent.putExtra("propertyDomain", appInfo.getPropertyDomain8Name(columns[column]));
						// The column index rides in the request code so that the result finds its
						// spinner.
						startActivityForResult(intent, REQUEST_SELECTIONS + column);
					}
				});
				row.addView(options);
			}
			fields.addView(row);
			valueViews.add(spinner);
			break;
		default:
			final EditText edit = new EditText(this);
			edit.setText(value);
			edit.setEnabled(editable);
			DataTypeEnum type = typeOf(columns[column]);
			if (type == DataTypeEnum.DATA || type == DataTypeEnum.DATA_EN) {
				edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
			} else if (type == DataTypeEnum.PASSWORD) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATE_EN) {
				// Not focusable, so no keyboard opens; a tap opens the time picker with the
				// current text, and timeCallback writes the pick back.
				edit.setFocusable(false);
				edit.setHint(R.string.monitor_pick_date);
				edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTime(v, edit.getText().toString());
					}
				});
			}
			fields.addView(edit);
			valueViews.add(edit);
			break;
		}
	}

	/** Fills the spinner with the column's options, keeping the record's value selected. */
	private void showOptions(Spinner spinner, PropertyDomain property, String value) {
		List<String> options = new ArrayList<String>();
		// A leading empty entry lets the value be blanked, and a value missing from the list is
		// appended so it can still be shown. For example, options a and b with value c give "", a,
		// b, c and select index 3.
		options.add("");
		if (property.getSelectionList() != null) {
			options.addAll(property.getSelectionList());
		}
		if (!options.contains(value)) {
			options.add(value);
		}
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options));
		spinner.setSelection(options.indexOf(value));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int column = requestCode - REQUEST_SELECTIONS;
		// Options are edited only for an OK result for a valid column of a built form; anything
		// else, a cancel included, goes to the base class.
		if (columns != null && column >= 2 && column < columns.length && resultCode == RESULT_OK && data != null) {
			PropertyDomain edited = data.getParcelableExtra("propertyDomain");
			appInfo.getPropertyDomain8Name(columns[column]).setSelections(edited.getSelections());
			// The new options are stored with the table's properties, and then the spinner is
			// rebuilt keeping its current choice.
			InfoDatabase.getInstance().updateAppPropertiesByUuid(appInfo.getUuid(), appInfo.getPropertyJsonArray());
			// valueViews is indexed from column 2.
			Spinner spinner = (Spinner) valueViews.get(column - 2);
			showOptions(spinner, appInfo.getPropertyDomain8Name(columns[column]), (String) spinner.getSelectedItem());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean isRemindView(View view) {
		// True only for the reminder button.
		return view == remindButton;
	}

	@Override
	protected void timeCallback(String time, View view, RemindPeriod period, boolean lunar) {
		// The reminder button keeps the full pick; any other view is a date field and only shows
		// the time text.
		if (view == remindButton) {
			remindTime = time;
			remindPeriod = period;
			remindLunar = lunar;
			showRemind();
		} else {
			((TextView) view).setText(time);
		}
	}

	private void showRemind() {
		if (remindTime == null) {
			remindButton.setText(R.string.monitor_no_remind);
		} else {
			// The period label is found by the enum's ordinal, so remind_periods must list its
			// labels in RemindPeriod's order.
			String period = getResources().getStringArray(R.array.remind_periods)[remindPeriod.ordinal()];
			remindButton.setText(getString(remindLunar ? R.string.monitor_remind_lunar : R.string.monitor_remind,
					remindTime, period));
		}
	}

	private void save() {
		String[] values = new String[columns.length - 2];
		for (int i = 0; i < values.length; i++) {
			View view = valueViews.get(i);
			String value = view instanceof Spinner ? (String) ((Spinner) view).getSelectedItem()
					: ((EditText) view).getText().toString();
			// Each value, with null read as "", is encrypted with the app key before it is stored.
			values[i] = CipherUtils.encrypt(value == null ? "" : value, InfoApplication.appKey);
		}
		InfoDatabase database = InfoDatabase.getInstance();
		if (mode == OperationMode.ADD) {
			// The row is sized to all columns, and the values are copied from index 2, after _uuid
			// and timestanp. With 5 columns, the 3 values fill slots 2 to 4, and slot 0 becomes
			// recordUuid.
			String[] row = AppHelper.createIdArray(columns.length);
			System.arraycopy(values, 0, row, 2, values.length);
			database.insertIntoTable(appInfo.getAppName(), columns, row);
			recordUuid = row[0];
		} else {
			// The MODIFY row holds the values followed by the record uuid; with 3 values the row
			// has 4 slots and the uuid sits in slot 3.
			String[] row = new String[values.length + 1];
			System.arraycopy(values, 0, row, 0, values.length);
			row[values.length] = recordUuid;
			database.updateTableColumns(appInfo.getAppName(), columns, row);
		}

		// Without a picked time, no reminder row is written.
		if (remindTime != null) {
			boolean isNew = functionFile == null;
			if (isNew) {
				functionFile = new FunctionFile();
				functionFile.setUuid(UUID.randomUUID().toString());
				functionFile.setAppName(appInfo.getAppName());
				functionFile.setInfoUuid(recordUuid);
			}
			functionFile.setRemindTime(remindTime);
			functionFile.setRemindType(remindPeriod.name());
			functionFile.setLunar(remindLunar);
			if (isNew) {
				database.insertFunctionFile(functionFile);
			} else {
				database.updateFunctionFile(functionFile);
			}
			// A scheduling failure is printed and does not stop the save.
			try {
				AppHelper.scheduleNextAlarm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(this, R.string.monitor_saved, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
