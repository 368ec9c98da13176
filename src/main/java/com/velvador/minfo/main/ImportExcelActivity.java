/*
 * Lists the spreadsheet files found on the device, lets the user tick some, and imports each one
 * as new tables. initContentView builds the list and the bottom bar, then starts a background scan
 * for .xls and .xlsx files whose results arrive in onResultCallback. Ticking a checkbox updates
 * selectDocItems and enables or disables the import button. ExcelImportTask parses the chosen
 * files into AppInfo records, creates a table for each record and inserts its tab-separated rows.
 * It then reports a result code that onPostExecute turns into a dialog message.
 */
package com.velvador.minfo.main;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import com.velvador.minfo.view.BottomBar;

import app.db.InfoDatabase;
import util.DateUtils;
import app.support.AppHelper;
import app.support.DebugLog;
import app.support.ExcelHelper;
import app.ui.domain.DomainAdapter;
import documents.DocumentItem;
import documents.DocumentLoadTask;
import documents.LoadCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportExcelActivity extends AbstractActivity 
                  implements DomainAdapter.ViewInfoUpdater, CompoundButton.OnCheckedChangeListener, LoadCallback<DocumentItem>{

	private static final String TAG = "Minfo.Log";
	
	/**
	 * Only one scan runs at a time; starting a new scan cancels the previous one.
	 */
	private DocumentLoadTask documentLoadTask;
	/**
	 * All scanned files, which back the list adapter.
	 */
	private List<Domain> phoneDocItems = new ArrayList<Domain>();
	/**
	 * Ticked files. onCheckedChanged keeps this list in step with the checkboxes, and
	 * updateViewInfo reads it to restore their state.
	 */
	private List<Domain> selectDocItems = new ArrayList<Domain>();
	private DomainAdapter listAdapter;
	private BottomBar bottomBtn;
	private ProgressDialog progressDialog = null;
	
	/**
	 * While an import runs, this blocks a second import from starting.
	 */
	private ExcelImportTask importTask;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	   super.onCreate(savedInstanceState);
    }
	
	/**
	 * The adapter and the bottom bar are built before the scan starts, because the scan callback
	 * fills phoneDocItems and notifies the adapter.
	 */
	@Override
	protected void initContentView(){
       setContentView(R.layout.activity_import_excel);
       progressDialog = new ProgressDialog(this);
	   listAdapter = new DomainAdapter(phoneDocItems);
       listAdapter.setViewUpdater(this);
       
       ListView listView = (ListView) this.findViewById(R.id.listview_excel_all);
       listView.setAdapter(listAdapter);
       TextView tv = (TextView) this.findViewById(R.id.label_no_data);
       listView.setEmptyView(tv);
       
       initBottomBar();

       scanExcel();
	}
	
	private void initBottomBar(){
		bottomBtn = (BottomBar) this.findViewById(R.id.layout_bottom_bar);
		bottomBtn.clearItems();
		bottomBtn.setClickListener(null);
		bottomBtn.addItem(R.string.label_import, getString(R.string.label_export_excel), 0, View.VISIBLE, 1);
		
		bottomBtn.setClickListener(new View.OnClickListener(){
  	   	   @Override
  	       public void onClick(View v)  
  	       {	
  	       	// The item id is the string resource id passed to addItem, so a click is matched
  	       	// against R.string.label_import.
  	       	if(v.getId()==R.string.label_import){
  	       	   excelImportDialog(); 
  	       	}
  	       }
  		}); 
		
		// The import button starts disabled until at least one file is ticked.
		if(selectDocItems.isEmpty()){
			bottomBtn.setItemEnabled(R.string.label_import, false);
		}
		
		bottomBtn.refresh();	
	}
	
	private void excelImportDialog(){
		if(!StringUtils.hasChildren(selectDocItems)){
		   Toast.makeText(this, R.string.message_select_document, 1000).show();
		   return;
		}
		
		Log.d(TAG, "size="+selectDocItems.size());
		
		if(importTask!=null){
			return;
		}
		
		importTask = new ExcelImportTask(selectDocItems);
		importTask.execute();		
	}
	
	private void scanExcel(){
		if(documentLoadTask!=null){
		   documentLoadTask.cancel(true);
		}

		// Scans for the two spreadsheet extensions, with this activity serving as both the context
		// and the callback.
		documentLoadTask = new DocumentLoadTask(this, this, new String[]{".xls", ".xlsx"});
		documentLoadTask.execute();
		
		// A non-cancelable wait dialog replaces the one built in initContentView and stays until
		// onResultCallback dismisses it.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_wait), true, false);
	}

	@Override
	public void onResultCallback(List<DocumentItem> items)
	{
		progressDialog.dismiss();
		// Results are appended to the list the adapter already holds.
		phoneDocItems.addAll(items);
		listAdapter.notifyDataSetChanged();		
	}

	@Override
	public View updateViewInfo(Domain domain, int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		DocumentItem item = (DocumentItem) domain;
		
		if(view == null){
		   holder = new ViewHolder();
		   LayoutInflater inflater = getLayoutInflater();
		   view = inflater.inflate(R.layout.list_import_excel_item, null, true);
		   
		   holder.titleView = (TextView) view.findViewById(R.id.label_item_title);
		   holder.desView = (TextView) view.findViewById(R.id.label_item_des);
			
		   holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_item);
		   holder.dateView = (TextView) view.findViewById(R.id.label_date_last_accessed);
		   
		   view.setTag(holder);
		}else{
		   holder = (ViewHolder)view.getTag();
		}
		
		
		// The listener is removed first, so setting a recycled checkbox's state does not fire
		// onCheckedChanged and change selectDocItems.
		holder.checkBox.setOnCheckedChangeListener(null);
		// The tag links the checkbox to its row item for onCheckedChanged.
		holder.checkBox.setTag(item);
		if(selectDocItems.contains(item)){
		   holder.checkBox.setChecked(true);
		}else{
		   holder.checkBox.setChecked(false);
		}
		
		holder.checkBox.setOnCheckedChangeListener(this);		  
				
		holder.titleView.setText(item.getTitle());
		holder.desView.setText(item.getFilePath());
		// getDateAdded is read as epoch milliseconds and shown to the minute.
		holder.dateView.setText(DateUtils.format(new Date(item.getDateAdded()), "yyyy-MM-dd HH:mm"));

	   return view;
	}
	
	final class ViewHolder
	{
		TextView dateView;
		TextView titleView;
		TextView desView;
		CheckBox checkBox;
	}

	/**
	 * Result codes: 1 means every record imported, -2 means no record was parsed from any file, -3
	 * means a record failed and was removed, and -4 means a name collided under a UNIQUE
	 * constraint.
	 */
	private class ExcelImportTask extends AsyncTask<Void, Void, Integer>{
		/**
		 * A copy of the selection, so ticking boxes later does not change what this task imports.
		 */
		List<Domain> domains = new ArrayList<Domain>();
		String duplicateName = "";
		int importedCount = 0;
		
		private List<Domain> importedItems = new ArrayList<Domain>();
		
		public ExcelImportTask(List<Domain> items){
   		    domains.addAll(items);
		}
		

		// if result > 0: there were imported Tables
		@Override
		protected Integer doInBackground(Void... param){
			// This local list hides the field of the same name. It collects the parsed records
			// from all files before any insert happens.
			List<Domain> importedItems = new ArrayList<>();
			
			for(Domain domain : domains){
				DocumentItem item = (DocumentItem) domain;
				String path = item.getFilePath();
				if(!StringUtils.hasText(path)){
				   continue;
				}
				
				List<Domain> allAppInfo = null;
				
				// "xlsx" does not end in "xls", so each extension gets its own parser. Paths with
				// neither ending leave allAppInfo null and are skipped.
				if(path.endsWith("xls")){
					allAppInfo = ExcelHelper.readWorkbookFile(path);
				}else if(path.endsWith("xlsx")){
					allAppInfo = ExcelHelper.readExcelXlsx(path);
				}
			
				if(StringUtils.hasChildren(allAppInfo)){
			       importedItems.addAll(allAppInfo);
				}
			}
			
			if(!StringUtils.hasChildren(importedItems)){
				return -2;
			}
		    
			DebugLog.debug(TAG, ""+importedItems.size());
			
			return importDomains(importedItems);
		}
		
		
		/**
		 * flag starts at 1 and is overwritten by each failing record, so the returned code
		 * reflects the last failure, not the first.
		 */
		private int importDomains(List<Domain> allAppInfo){
			int flag = 1;
			
			for(Domain domain : allAppInfo){
			   AppInfo appInfo = (AppInfo) domain;
			   
			   try{
			       // Hyphens and dots in the name become underscores before the insert, so "a-b.c"
			       // becomes "a_b_c".
			       String tmpName = appInfo.getAppName().replaceAll("-", "_");
			       appInfo.setAppName(tmpName.replaceAll("\\.", "_"));
			       Log.d(TAG, "excelImport tmpName = "+appInfo.getAppName());
			       InfoDatabase.getInstance().insertAppInfo(appInfo);
			       
			       // Column names are read back after the insert so that row inserts use the
			       // table's actual layout.
			       String[] columns = InfoDatabase.getInstance().queryColumnNames(appInfo.getAppName());
			            			        
			       importedItems.add(appInfo);
			        
			            			
			       if(StringUtils.hasText(appInfo.getExcelContents())){
   			          // Rows are split on tab-newline and cells on tab. Blank rows and rows with
   			          // an empty first cell are skipped.
   			          String[] excelRowValues = appInfo.getExcelContents().split("\t\n");
   			          if(excelRowValues.length>0){
				        for(String value : excelRowValues){
				            if(!StringUtils.hasText(value)){
				               continue;
				            }
				            String[] contentValues = value.split("\t");
				            if(contentValues.length<1||!StringUtils.hasText(contentValues[0])){
				               continue;
				            }
				                    
				            AppHelper.encryptAll(contentValues);
				            
				            // The value array is sized for the cells plus two, so 3 cells give 5
				            // values, and the cells are added starting at offset 2.
				            String[] idValues = AppHelper.createIdArray(contentValues.length+2);  
			                StringUtils.add2NewArray(idValues, 2, contentValues);
			                		
			               InfoDatabase.getInstance().insertIntoTable(appInfo.getAppName(), columns, idValues);
				        }
   			           }			            				        
			            }
			            
			            // The raw spreadsheet text is cleared once its rows are inserted.
			            appInfo.setExcelContents(null);
			            importedCount++;
			        }catch(Exception e){
			        	Log.e(TAG, "Exception e=" ,e); 
			        	Log.d(TAG, "do delete table ="+appInfo.getAppName());
			        	
			        	// On a UNIQUE constraint error, only the duplicate name is recorded. Any
			        	// other error drops the table and deletes the record.
			        	if(e.getMessage()==null||!e.getMessage().contains("UNIQUE constraint")){
			        	   InfoDatabase.getInstance().dropTable(appInfo.getAppName());
			               InfoDatabase.getInstance().deleteAppInfo(appInfo.getUuid());
			               flag = -3;
			        	}else{
			        	   duplicateName = appInfo.getAppName();
			        	   flag = -4;
			        	}
			        }
			       
			    }
			
				return flag;
		}
		
		@Override
        protected void onPostExecute(Integer r) {
            super.onPostExecute(r);

            // Nulling the field makes onPreExecute of a later task build a new dialog.
            progressDialog.dismiss();
            progressDialog = null;
            importTask = null;
            
            StatService.onEvent(ImportExcelActivity.this, "import_excel", "import_excel", 1);
            
            String title = getString(R.string.label_warning);
            String message = "";

            // Every failure code shares one message; a code not listed here shows no dialog.
            if(r==-1||r==-2||r==-3){
               message = getString(R.string.message_import_failed);               
            }else if(r==1){
               message = getString(R.string.message_import_success, importedCount);
            }else if(r==-4){
               message = getString(R.string.message_contain_document_dup, duplicateName, importedCount);
            }else{
               return;
            }

            dialogWithOutEvent(title, message);      
        }

        @Override
        protected void onPreExecute()
        {
            // After a scan, the dismissed scan dialog is reused here with a new title and message.
            if(progressDialog==null){
               progressDialog = new ProgressDialog(ImportExcelActivity.this);
            }
            
            progressDialog.setTitle(getString(R.string.message_import));
            progressDialog.setMessage(getString(R.string.message_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The tag set in updateViewInfo gives the row's item.
		DocumentItem item = (DocumentItem) buttonView.getTag();
		 
		if(isChecked){
		   selectDocItems.add(item);
		}else{
		   selectDocItems.remove(item);
		}
		
		// The import button's state follows whether any file is selected.
		if(selectDocItems.isEmpty()){
			bottomBtn.setItemEnabled(R.string.label_import, false);
		}else{
			bottomBtn.setItemEnabled(R.string.label_import, true);
		}
		
		bottomBtn.refresh();
	}
	
	@Override
	protected void onDestroy()
	{
		// Pending tasks are cancelled, so their completion callbacks do not run against the
		// destroyed activity.
		super.onDestroy();
		if(documentLoadTask!=null){
		   documentLoadTask.cancel(true);
		   documentLoadTask = null;
		}
		
		if(importTask!=null){
			importTask.cancel(true);
			importTask = null;
		}

		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}
}
