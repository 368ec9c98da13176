/*
 * Searches the external MediaStore files table on a background thread for rows whose path ends in
 * one of the given extensions, newest first. Each row with a title becomes a DocumentItem, and the
 * list is handed to the callback on the main thread. doInBackground runs queryDocuments, which
 * builds the selection, reads the cursor and closes it; onPostExecute then delivers the result.
 */
package documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.util.Log;

import com.velvador.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentLoadTask extends AsyncTask<Void, Void, List<DocumentItem>> {
	
	private final Context context ;
	/**
	 * Column order here does not matter, because readDocuments looks each column up by name.
	 */
	final String[] projection = new String[] {
			Files.FileColumns.TITLE,
			Files.FileColumns.DATA,
			Files.FileColumns.MIME_TYPE,
			Files.FileColumns.SIZE,
			Files.FileColumns.DATE_ADDED
	};
	private final LoadCallback<DocumentItem> callback ;
	/**
	 * The constructor always overwrites this default with its argument, so a null argument leaves
	 * the field null.
	 */
	String[] extensions = new String[]{".doc", ".docx", ".xls", ".xlsx", ".pdf", ".txt", ".rar", ".html", ".mp3", ".mp4", ".apk"};

	public DocumentLoadTask(Context context, LoadCallback<DocumentItem> callback, String[] extensions) {
		this.context = context ;
		this.callback = callback ;
		this.extensions = extensions;
	}

	/**
	 * Each extension becomes a LIKE test on the path, and the tests are joined by OR; cutting
	 * after the last ")" drops the trailing " OR ". For example, {".pdf", ".txt"} gives "(_data
	 * LIKE '%.pdf') OR (_data LIKE '%.txt')". An empty array gives lastIndexOf -1 and an empty
	 * result.
	 */
	private String buildSelection(String[] extensions) {
		final StringBuilder sb = new StringBuilder();
		for(final String ext : extensions) {
			sb.append("(" + Files.FileColumns.DATA + " LIKE '%" + ext + "')" + " OR ");
		}
		final int or = sb.lastIndexOf(")");
		return sb.substring(0, or + 1);
	}
	
	private List<DocumentItem> queryDocuments() {
		final Uri uri = MediaStore.Files.getContentUri("external");
		List<DocumentItem> documents = new ArrayList<DocumentItem>() ;
		// Sorting by DATE_ADDED descending puts the newest files first. A null cursor leaves the
		// list empty instead of failing.
		Cursor cursor = context.getContentResolver().query(uri, projection, buildSelection(extensions), null, Files.FileColumns.DATE_ADDED + " DESC");
		if (cursor != null) {
			documents = readDocuments(cursor) ;
			cursor.close();
		}
		return documents ;
	}
	
	private List<DocumentItem> readDocuments(Cursor cursor) {
		List<DocumentItem> documents = new ArrayList<DocumentItem>() ;
		while(cursor.moveToNext()) {
			int titleIndex = cursor.getColumnIndex(Files.FileColumns.TITLE);
			int pathIndex = cursor.getColumnIndex(Files.FileColumns.DATA);
			int mimeTypeIndex = cursor.getColumnIndex(Files.FileColumns.MIME_TYPE);
			int dateAddedIndex = cursor.getColumnIndex(Files.FileColumns.DATE_ADDED);
			int sizeIndex = cursor.getColumnIndex(Files.FileColumns.SIZE);

			String title = cursor.getString(titleIndex);
			// Rows whose title fails hasText are skipped before any item is built, so they never
			// reach the callback.
			if (!StringUtils.hasText(title)) {
				continue;
			}
			
			DocumentItem docItem = new DocumentItem() ;
			docItem.setTitle(cursor.getString(titleIndex));
			docItem.setFilePath(cursor.getString(pathIndex));
			docItem.setMimeType(cursor.getString(mimeTypeIndex));
			// Goes through setDateAdded, which turns a ten-digit seconds value into milliseconds.
			docItem.setDateAdded(cursor.getLong(dateAddedIndex));
			docItem.setSize(cursor.getLong(sizeIndex));
			
			documents.add(docItem) ;
			Log.d("Minfo.Log", "docItem time="+docItem.getDateAdded()) ;
		}
		return documents ;
	}

	@Override
	protected List<DocumentItem> doInBackground(Void... params) {
		return queryDocuments();
	}
	
	@Override
	protected void onPostExecute(List<DocumentItem> result) {
		super.onPostExecute(result);
		// With no callback the result is simply dropped.
		if (callback != null) {
			callback.onResultCallback(result);
		}
	}

}
