/*
 * Robolectric tests of exporting tables to .xls files, from one table's record list and from the
 * list of tables with checkboxes. tableText reads a table from the database and fileText reads an
 * exported sheet with jxl, both into a header line plus sorted row lines joined by "|", so a file
 * matches its table however the rows are ordered. waitForMessage blocks until the export's result
 * dialog shows the expected text. A failing export is forced by a plain file standing where the
 * export folder goes.
 */
package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.DataTypeEnum;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;
import com.velvador.minfo.domain.PropertyDomain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import app.db.InfoDatabase;
import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

/** Ticked tables are exported to .xls files under miInfoExport/. */
@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {

	/** The table's header and rows as the database holds them (values decrypted), one text per row. */
	static List<String> tableText(String table) throws Exception {
		String[] columns = InfoDatabase.getInstance().queryColumnNames(table);
		List<String> text = new ArrayList<>();
		// The first two columns are left out of header and rows: columns [c0, c1, Name, Phone]
		// give the header "Name|Phone".
		text.add(String.join("|", Arrays.copyOfRange(columns, 2, columns.length)));
		// The TreeSet sorts rows and drops duplicates, so two identical records become one line,
		// as in fileText.
		TreeSet<String> rows = new TreeSet<>();
		for (Domain domain : InfoDatabase.getInstance().queryAllInfos(table)) {
			JSONObject json = ((InfoDTO) domain).getJsonInfo();
			List<String> row = new ArrayList<>();
			for (int i = 2; i < columns.length; i++) {
				// optString yields "" for a field the record does not hold.
				row.add(json.optString(columns[i]));
			}
			rows.add(String.join("|", row));
		}
		text.addAll(rows);
		return text;
	}

	/** The one sheet of an exported workbook as jxl reads it, in the same form. */
	static List<String> fileText(File xls) throws Exception {
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		// Date cells are written at minute precision so they compare with the database's text of
		// the same date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<String> text = new ArrayList<>();
		TreeSet<String> rows = new TreeSet<>();
		for (int r = 0; r < sheet.getRows(); r++) {
			List<String> row = new ArrayList<>();
			for (Cell cell : sheet.getRow(r)) {
				row.add(cell instanceof DateCell ? format.format(((DateCell) cell).getDate()) : cell.getContents());
			}
			(r == 0 ? text : rows).add(String.join("|", row));
		}
		// The workbook is closed before returning so the file is not left open.
		book.close();
		text.addAll(rows);
		return text;
	}

	static void waitForMessage(String message) throws InterruptedException {
		ImportExcelActivityTest.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Matches the latest alert dialog's message exactly.
			return dialog != null && message.equals(shadowOf(dialog).getMessage().toString());
		});
	}

	@Test
	public void tableExportedFromItsRecordListReadsBack() throws Exception {
		AppTestSupport.firstRun();
		AppInfo table = (AppInfo) InfoDatabase.getInstance().queryAppInfos().get(0);
		// The extra carries the table's uuid so the record list opens that table.
		Intent open = new Intent("START_INFO_MANAGEMENT_ACTIVITY").putExtra("activity.record_management", table.getUuid());
		AppInfoActivity records = Robolectric.buildActivity(AppInfoActivity.class, open).setup().get();

		records.findViewById(R.id.app_info_excel).performClick();
		waitForMessage(records.getString(R.string.export_suc, "/miInfoExport"));

		File[] files = new File(AppTestSupport.STORAGE, "miInfoExport").listFiles();
		// Exporting a single table writes exactly one file.
		assertEquals(1, files.length);
		assertEquals(tableText(table.getAppName()), fileText(files[0]));
	}

	@Test
	public void tickedTablesAreExportedAsXlsThatReadBack() throws Exception {
		AppTestSupport.firstRun();
		OutputActivity screen = Robolectric.buildActivity(OutputActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.installedlistview);
		shadowOf(list).populateItems();
		List<String> exported = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows start ticked: the first two keep their tick and their table names are recorded;
			// every later checkbox is clicked to untick it.
			if (i < 2) {
				exported.add(((TextView) list.getChildAt(i).findViewById(R.id.package_name_view)).getText().toString());
			} else {
				((CheckBox) list.getChildAt(i).findViewById(R.id.item_select_checkBox)).performClick();
			}
		}

		screen.findViewById(R.string.excel_output).performClick();
		waitForMessage(screen.getString(R.string.export_save_success, "/miInfoExport"));

		File[] files = new File(AppTestSupport.STORAGE, "miInfoExport").listFiles();
		assertEquals(2, files.length);
		for (File file : files) {
			// Each file is paired with a table by name prefix: with tables "A" and "B", a file
			// starting with "A" is checked against A, any other against B.
			String table = exported.get(file.getName().startsWith(exported.get(0)) ? 0 : 1);
			assertEquals(tableText(table), fileText(file));
		}
		// The two exported tables leave the list, so it shows all tables minus two.
		assertEquals(list.getAdapter().getCount(), InfoDatabase.getInstance().queryAppInfos().size() - 2);
	}

	@Test
	public void anExportThatCannotBeWrittenIsReportedAndItsTablesStayListed() throws Exception {
		AppTestSupport.firstRun();
		// a table whose icon names a picture the app does not have (any more)
		InfoDatabase.getInstance().insertAppInfo(new AppInfo("Gone",
				Arrays.<Domain>asList(new PropertyDomain("Note", DataTypeEnum.TEXT)), "icon_gone"));
		// a file, not a folder, where the export folder goes
		new File(AppTestSupport.STORAGE, "miInfoExport").createNewFile();
		OutputActivity screen = Robolectric.buildActivity(OutputActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.installedlistview);
		shadowOf(list).populateItems();
		// Count of listed tables before the failed export, which includes Gone.
		int count = list.getAdapter().getCount();

		screen.findViewById(R.string.excel_output).performClick();
		waitForMessage(screen.getString(R.string.export_save_failure));

		// A failed export removes nothing from the list, which still shows every table in the
		// database.
		assertEquals(count, list.getAdapter().getCount());
		assertEquals(InfoDatabase.getInstance().queryAppInfos().size(), count);
		// the same failure from a table's record list
		AppInfo table = (AppInfo) InfoDatabase.getInstance().queryAppInfos().get(0);
		Intent open = new Intent("START_INFO_MANAGEMENT_ACTIVITY").putExtra("activity.record_management", table.getUuid());
		AppInfoActivity records = Robolectric.buildActivity(AppInfoActivity.class, open).setup().get();
		records.findViewById(R.id.app_info_excel).performClick();
		// The record list reports the failure naming the table.
		waitForMessage(records.getString(R.string.export_suc_exception, table.getAppName()));
	}
}
