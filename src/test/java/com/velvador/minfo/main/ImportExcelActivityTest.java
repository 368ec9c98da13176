package com.velvador.minfo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.domain.InfoDTO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.db.InfoDatabase;
import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Spreadsheets on the device are listed, ticked and imported as tables. */
@RunWith(RobolectricTestRunner.class)
public class ImportExcelActivityTest {

	/** The device's media store as the host provides it: rows of the files on storage. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The list is shared across tests and read only when the provider is created, so a test
		 * must clear and refill it before building the provider.
		 */
		static final List<File> FILES = new ArrayList<>();
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each newly created provider starts from
			// an empty files table.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table files(title text, _data text, mime_type text, _size integer, date_added integer)");
			for (File f : FILES) {
				ContentValues row = new ContentValues();
				// The title is the name up to its last dot, so people.xls gives people; a name
				// without a dot would make substring throw.
				row.put("title", f.getName().substring(0, f.getName().lastIndexOf('.')));
				row.put("_data", f.getPath());
				row.put("_size", f.length());
				// The media store keeps date_added in seconds, so the file's millisecond time is
				// divided by 1000.
				row.put("date_added", f.lastModified() / 1000);
				db.insert("files", null, row);
			}
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("files", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Polls up to 500 times, with a 10 ms sleep and AppTestSupport.idle between checks, about five
	 * seconds in all. It then fails the test if the condition still does not hold.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			AppTestSupport.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Cells typed s refer to these shared strings by index: 0 Title, 1 Price, 2 Dune, 3 Emma, 4
	 * City, 5 Days, 6 Oslo.
	 */
	private static final String XLSX_STRINGS = "<sst><si><t>Title</t></si><si><t>Price</t></si>"
			+ "<si><t>Dune</t></si><si><t>Emma</t></si><si><t>City</t></si><si><t>Days</t></si><si><t>Oslo</t></si></sst>";

	private static String sheet(String... rows) {
		StringBuilder xml = new StringBuilder("<worksheet><sheetData>");
		for (String row : rows) {
			xml.append("<row>").append(row).append("</row>");
		}
		return xml.append("</sheetData></worksheet>").toString();
	}

	/** An .xlsx as a spreadsheet program writes it: shared strings and numbers. */
	private static void writeXlsx(File file) throws Exception {
		// Sheet one, Books, gives the rows Dune 9.5 and Emma 12 under Title and Price; sheet two,
		// Trips, gives Oslo 3 under City and Days. For example, cell A2 holds index 2, so it reads
		// Dune.
		String[][] entries = {
				{"xl/workbook.xml", "<workbook><sheets><sheet name=\"Books\" sheetId=\"1\"/><sheet name=\"Trips\" sheetId=\"2\"/></sheets></workbook>"},
				{"xl/sharedStrings.xml", XLSX_STRINGS},
				{"xl/worksheets/sheet1.xml", sheet(
						"<c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c>",
						"<c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\"><v>9.5</v></c>",
						"<c r=\"A3\" t=\"s\"><v>3</v></c><c r=\"B3\"><v>12</v></c>")},
				{"xl/worksheets/sheet2.xml", sheet(
						"<c r=\"A1\" t=\"s\"><v>4</v></c><c r=\"B1\" t=\"s\"><v>5</v></c>",
						"<c r=\"A2\" t=\"s\"><v>6</v></c><c r=\"B2\"><v>3</v></c>")}};
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	/**
	 * An .xlsx of one sheet "Shelf" as a spreadsheet program writes it: a header partly in bold (rich text)
	 * and a second row that leaves its middle cell empty.
	 */
	private static void writeXlsxWithGap(File file) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
			zip.write("<workbook><sheets><sheet name=\"Shelf\" sheetId=\"1\"/></sheets></workbook>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
			// The first string is split into two runs, Ti and tle, the second in bold, so the
			// import must join the runs into Title.
			zip.write("<sst><si><r><t>Ti</t></r><r><rPr><b/></rPr><t>tle</t></r></si><si><t>Price</t></si><si><t>Year</t></si><si><t>Dune</t></si></sst>"
					.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
			// Row two has A2 and C2 but no B2, so 1965 must stay in the third column, Year, and
			// Price must come out empty.
			zip.write(sheet("<c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\" t=\"s\"><v>2</v></c>",
					"<c r=\"A2\" t=\"s\"><v>3</v></c><c r=\"C2\"><v>1965</v></c>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	private static void writeXls(File file) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet friends = book.createSheet("Friends", 0);
		friends.addCell(new Label(0, 0, "Name"));
		friends.addCell(new Label(1, 0, "Age"));
		friends.addCell(new Label(2, 0, "Met"));
		friends.addCell(new Label(0, 1, "Ann"));
		// Ages are numbers; the expected texts 31 and 42.5 show that a whole number is imported
		// without a decimal part.
		friends.addCell(new jxl.write.Number(1, 1, 31));
		// Dates are written as jxl DateTime cells and are expected back as yyyy-MM-dd HH:mm text,
		// the same pattern used to parse them here.
		friends.addCell(new DateTime(2, 1, format.parse("2024-01-15 08:30")));
		friends.addCell(new Label(0, 2, "Bob"));
		friends.addCell(new jxl.write.Number(1, 2, 42.5));
		friends.addCell(new DateTime(2, 2, format.parse("2023-06-01 18:00")));
		WritableSheet pets = book.createSheet("Pets", 1);
		pets.addCell(new Label(0, 0, "Pet"));
		pets.addCell(new Label(0, 1, "Rex"));
		book.write();
		book.close();
	}

	/** Each row of a table as "col=value" texts, in the file's column order. */
	static List<String> rows(String table, String... columns) throws Exception {
		List<String> rows = new ArrayList<>();
		for (Domain domain : InfoDatabase.getInstance().queryAllInfos(table)) {
			JSONObject json = ((InfoDTO) domain).getJsonInfo();
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				// getString throws if a row lacks the column, so a missing column fails the test
				// instead of reading as empty.
				row.append(column).append('=').append(json.getString(column)).append(' ');
			}
			rows.add(row.toString().trim());
		}
		// Rows are sorted so the comparison does not depend on the order in which the database
		// returns them.
		java.util.Collections.sort(rows);
		return rows;
	}

	@Test
	public void tickedSpreadsheetsBecomeTablesWithTheirRows() throws Exception {
		AppsActivity home = AppTestSupport.firstRun().get();
		// The count taken before the import lets the final check expect exactly four new tables,
		// whatever the first run created.
		int tablesBefore = InfoDatabase.getInstance().queryAppInfos().size();
		File download = new File(AppTestSupport.STORAGE, "Download");
		download.mkdirs();
		File xls = new File(download, "people.xls");
		File xlsx = new File(download, "library.xlsx");
		File pdf = new File(download, "manual.pdf");
		writeXls(xls);
		writeXlsx(xlsx);
		pdf.createNewFile();
		MediaStoreStandIn.FILES.clear();
		MediaStoreStandIn.FILES.add(xls);
		MediaStoreStandIn.FILES.add(xlsx);
		MediaStoreStandIn.FILES.add(pdf);
		// The provider is built after the list is filled, because onCreate copies the files into
		// its table at that point.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");

		home.findViewById(R.id.btn_excel_parse).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		ImportExcelActivity screen = Robolectric.buildActivity(ImportExcelActivity.class, started).setup().get();
		ListView list = screen.findViewById(R.id.listview_excel_all);
		// Three files are offered, but only the two spreadsheets must be listed; the pdf is left
		// out.
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		// The import button carries a string resource id as its view id, and it must be disabled
		// while nothing is ticked.
		assertFalse(screen.findViewById(R.string.label_import).isEnabled());

		for (int i = 0; i < 2; i++) {
			assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.label_item_des)).getText().toString()
					.matches(".*(people\\.xls|library\\.xlsx)"));
			list.getChildAt(i).findViewById(R.id.checkbox_item).performClick();
		}
		screen.findViewById(R.string.label_import).performClick();
		// Four tables are expected, one for each sheet: Friends and Pets from the .xls, Books and
		// Trips from the .xlsx.
		String done = screen.getString(R.string.message_import_success, 4);
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && done.equals(shadowOf(dialog).getMessage().toString());
		});

		assertEquals(List.of("Name=Ann Age=31 Met=2024-01-15 08:30", "Name=Bob Age=42.5 Met=2023-06-01 18:00"),
				rows("T_Friends", "Name", "Age", "Met"));
		assertEquals(List.of("Pet=Rex"), rows("T_Pets", "Pet"));
		assertEquals(List.of("Title=Dune Price=9.5", "Title=Emma Price=12"), rows("T_Books", "Title", "Price"));
		assertEquals(List.of("City=Oslo Days=3"), rows("T_Trips", "City", "Days"));
		assertEquals(tablesBefore + 4, InfoDatabase.getInstance().queryAppInfos().size());
	}

	@Test
	public void aSecondImportRunsAndRichTextAndAnEmptyCellKeepTheColumnsInPlace() throws Exception {
		AppTestSupport.firstRun();
		File download = new File(AppTestSupport.STORAGE, "Download");
		download.mkdirs();
		File shelf = new File(download, "shelf.xlsx");
		File people = new File(download, "people.xls");
		writeXlsxWithGap(shelf);
		writeXls(people);
		MediaStoreStandIn.FILES.clear();
		MediaStoreStandIn.FILES.add(shelf);
		MediaStoreStandIn.FILES.add(people);
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		ImportExcelActivity screen = Robolectric.buildActivity(ImportExcelActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listview_excel_all);
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		// The listing order is not fixed, so the shelf row is found by how its description ends,
		// and the other file is taken as row 1 - shelfRow.
		int shelfRow = ((TextView) list.getChildAt(0).findViewById(R.id.label_item_des)).getText().toString()
				.endsWith("shelf.xlsx") ? 0 : 1;

		list.getChildAt(shelfRow).findViewById(R.id.checkbox_item).performClick();
		screen.findViewById(R.string.label_import).performClick();
		OutputActivityTest.waitForMessage(screen.getString(R.string.message_import_success, 1));
		// Price= shows that the empty middle cell is stored as an empty string while Year still
		// holds 1965.
		assertEquals(List.of("Title=Dune Price= Year=1965"), rows("T_Shelf", "Title", "Price", "Year"));

		// the person ticks the other file and imports again
		list.getChildAt(shelfRow).findViewById(R.id.checkbox_item).performClick();
		// Unticking shelf first makes the second import cover only the .xls, whose two sheets give
		// the count 2 in the message.
		list.getChildAt(1 - shelfRow).findViewById(R.id.checkbox_item).performClick();
		screen.findViewById(R.string.label_import).performClick();
		OutputActivityTest.waitForMessage(screen.getString(R.string.message_import_success, 2));
		assertEquals(List.of("Pet=Rex"), rows("T_Pets", "Pet"));
	}

	@Test
	public void importWithNothingTickedAsksForAFile() throws Exception {
		AppTestSupport.firstRun();
		MediaStoreStandIn.FILES.clear();
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		ImportExcelActivity screen = Robolectric.buildActivity(ImportExcelActivity.class).setup().get();
		AppTestSupport.idle();

		screen.findViewById(R.string.label_import).performClick();

		// With an empty media store nothing can be ticked, so tapping import only shows a toast
		// asking for a file.
		assertEquals(screen.getString(R.string.message_select_document), ShadowToast.getTextOfLatestToast());
	}
}
