/*
 * Background task that queries the MediaStore files collection for entries whose path ends in one
 * of the given extensions, newest first, and hands the resulting DocItem list to a callback on the
 * main thread. doInBackground builds the selection, runs the query and turns the cursor rows into
 * items; onPostExecute then delivers the list. The extension array passed to the constructor
 * replaces the default list before any query runs.
 */
package com.velvador.minfo.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.velvador.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DocScannerTask extends AsyncTask<Void, Void, List<DocItem>>{

    /**
     * Only these five columns are requested; getDocumentFromCursor looks each one up by name.
     */
    final String[] DOC_PROJECTION = {
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE, 
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
    };

	private final Context context;
	private final FileResultCallback<DocItem> resultCallback;
	String[] extNames = new String[]{".doc", ".docx", ".xls", ".xlsx", ".pdf", ".txt", ".rar", ".html",".mp3",".mp4",".apk"};
	List<Cursor> list = new ArrayList<Cursor>();
	
	public DocScannerTask(Context context, FileResultCallback<DocItem> resultCallback,String[] extName){
		this.context = context;
		this.resultCallback = resultCallback;
		this.extNames = extName;
	}
	
	@Override
	protected List<DocItem> doInBackground(Void... params) {
		return getAllFiles();
	}

	private List<DocItem> getAllFiles() {
		Uri queryUri = MediaStore.Files.getContentUri("external");
		List<DocItem> resultList = new ArrayList<DocItem>();
		// Sorting on DATE_ADDED descending puts the most recently added file first; a null cursor
		// leaves the list empty.
		Cursor c = context.getContentResolver().query(queryUri, DOC_PROJECTION, buildDocSelection(extNames), null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
		if(c != null) {
			resultList = getDocumentFromCursor(c);
			c.close();
		}
		return resultList;
	}
	
    /**
     * Joins one LIKE clause per extension with OR, then cuts after the last ")" to drop the
     * trailing " OR ". For {".pdf", ".txt"} this gives "(_data LIKE '%.pdf') OR (_data LIKE
     * '%.txt')". An empty array yields an empty string.
     */
    private String buildDocSelection(String[] extensions) {
        StringBuilder selection = new StringBuilder();
        for (String extension : extensions) {
            selection.append("(")
                    .append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%")
                    .append(extension).append("') OR ");
        }
        return selection.substring(0, selection.lastIndexOf(")") + 1);
    }
	
	@Override
	protected void onPostExecute(List<DocItem> result) {
		// Runs on the main thread; with no callback the result is dropped.
		super.onPostExecute(result);
		if(resultCallback!=null)
			resultCallback.onResultCallback(result);
	}

	private List<DocItem> getDocumentFromCursor(Cursor c) {
		List<DocItem> result = new ArrayList<DocItem>();
		while (c.moveToNext()) {
			// Column indices are looked up again for every row.
			final int titleColumn = c.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
			final int pathColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			final int mimeColumn = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
			final int sizeColumn = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
			final int addColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
			// Only rows whose title passes StringUtils.hasText become items.
			if (StringUtils.hasText(c.getString(titleColumn))) {
				DocItem docItem = new DocItem();
				docItem.setTitle(c.getString(titleColumn));
				docItem.setPath(c.getString(pathColumn));
				docItem.setType(c.getString(mimeColumn));
				// The modify date is taken from DATE_ADDED, which MediaStore stores in seconds
				// since the epoch.
				docItem.setModifyDate(c.getLong(addColumn));
				docItem.setSize(c.getLong(sizeColumn));
				result.add(docItem);
				Log.d("Minfo.Log", "docItem time="+docItem.getModifyDate());
			}
		}
		return result;
	}

}
