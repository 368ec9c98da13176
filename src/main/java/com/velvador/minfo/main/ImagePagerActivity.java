/*
 * Shows the images attached to one stored record as swipeable pages and lets the user delete or
 * share the visible one. onCreate loads the record by the id from the intent, reads its JSON list
 * of paths into imageUrls, and opens the pager at the path that was passed in. The adapter holds
 * that same list instance, so when the delete dialog removes an entry and notifies the adapter,
 * the pages are redrawn. updateFF then writes the shortened list back to the record in the
 * database. Bitmaps come from a shared icon cache, and any that are missing are queued for loading
 * at 1.6 times the screen size.
 */
package com.velvador.minfo.main;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.velvador.minfo.R;
import com.velvador.minfo.common.InfoConstants;
import com.velvador.minfo.domain.FunctionFile;
import com.velvador.minfo.phview.ZoomAttacher;
import com.velvador.minfo.phview.PhotoView;

import app.db.InfoDatabase;
import app.support.AppHelper;
import imagecache.CacheManager;
import imagecache.IconLoadQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerActivity extends AbstractActivity implements ZoomAttacher.OnViewTapListener {

    /**
     * Bundle key under which onSaveInstanceState stores the index of the visible page.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    private static final String TAG = "Minfo.Log";

    /**
     * Paths in display order. The adapter is given this same list instance, so the activity and
     * the pager always see the same entries.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private ImagePagerAdapter adapter;

    private ViewPager pager;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Target decode size for background loads, set once in onCreate from the display metrics.
     */
    private int imageWidth, imageHeight;
    
    private IconLoadQueue iconLoadQueue = new IconLoadQueue();
    
    private FunctionFile functionFile;
    
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        Bundle bundle = getIntent().getExtras();
        title = bundle.getString(InfoConstants.ExtraKeys.PAGER_TITLE);

        String ffUuid = bundle.getString(InfoConstants.ExtraKeys.APP_ID);
        String currentPicPath = bundle.getString(InfoConstants.ExtraKeys.PIC_PATH);
        // The record that holds the image list; every later read or write of paths goes through
        // it.
        functionFile = InfoDatabase.getInstance().queryFunctionFileByUuid(ffUuid);
        
        DisplayMetrics dm = new DisplayMetrics();
  	  	getWindowManager().getDefaultDisplay().getMetrics(dm);
  	  	// Loads ask for 1.6 times the screen size: a 1080x1920 screen gives 1728x3072.
  	  	imageWidth = (int) (dm.widthPixels *1.6f);
  	  	imageHeight = (int) (dm.heightPixels *1.6f);

        Log.i("Minfo.Log", "ffUuid="+ffUuid+" functionFile="+functionFile);
        try{	      
            ActionBar  actionBar = getActionBar();

            // The title starts at page 1 here; onPageSelected replaces it whenever the pager
            // moves.
            actionBar.setTitle(getString(R.string.title_image_pager, title, 1));
            JSONArray jsonArray = functionFile.getFilePathJsonArray();
            
            // Each array entry is an object whose filePath string becomes one page. A malformed
            // entry ends the loop, and the paths read before it are kept.
            for(int i=0;i<jsonArray.length();i++){
            	JSONObject jsonObject = jsonArray.getJSONObject(i);
            	imageUrls.add(jsonObject.getString("filePath"));
            }
            Log.i("Minfo.Log", "jsonArray="+jsonArray.toString());
        }catch(JSONException je){
        	je.printStackTrace();
        }

        // With no paths, pager stays null and no adapter is attached.
        if(imageUrls!=null&&imageUrls.size()>0){	        
	        // indexOf returns -1 when the passed path is not in the list, and the pager then
	        // starts on its first page.
	        int pagerPosition = imageUrls.indexOf(currentPicPath);
	
	        pager = (ViewPager) findViewById(R.id.pager);
	        adapter = new ImagePagerAdapter(imageUrls);
	        pager.setAdapter(adapter);
	        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
	        {
				@Override
				public void onPageSelected(int index)
				{
					// Page indices are zero-based, so index+1 gives the page number shown to the
					// user.
					ActionBar  actionBar = getActionBar();
		        	actionBar.setTitle(getString(R.string.title_image_pager, 
		        		    title, index+1));
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				}
				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				} 
	        });
	        
	        pager.setCurrentItem(pagerPosition);
        }

    }
    
    /**
     * Asks for confirmation before removing the current page's path from the list and the record.
     */
    private void handleDelete(){      
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
          .setTitle(getString(R.string.label_warning))
          .setMessage(getString(R.string.label_warning_delete))
          .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener(){
             @Override
             public void onClick(DialogInterface dialog, int which)
             {          
	            Log.i(TAG, "imgPosition="+pager.getCurrentItem());

	        	// Removing by the pager's current index removes exactly the entry on screen; the
	        	// adapter sees the change through the shared list.
	        	imageUrls.remove(pager.getCurrentItem());          
	        	
	        	ActionBar  actionBar = getActionBar();
	        	actionBar.setTitle(getString(R.string.title_image_pager, 
	        		    title, pager.getCurrentItem() + 1));
	        	
	        	// Because getItemPosition returns POSITION_NONE, this rebuilds every page instead
	        	// of shifting existing views.
	        	adapter.notifyDataSetChanged();	        	

	        	// The list is saved before the possible finish, so the deletion is stored even
	        	// when the last image is removed.
	        	updateFF();
	        	
	        	// Once the last image is deleted the activity closes rather than showing an empty
	        	// pager.
	        	if(imageUrls.isEmpty()){	        	
	        	   finish();
	        	}
             }
          }).setNegativeButton(R.string.label_cancel, null);

        AlertDialog dialog = ad.create();
        dialog.show(); 
        // Styling is applied after show, once the dialog has built its views.
        AppHelper.styleDialog(dialog);
    }
    
    /**
     * Rebuilds the whole path list, in its current order, as objects holding fileType image and
     * filePath, then saves it into the record. Two remaining paths give a two-element array.
     */
    private void updateFF(){
       JSONArray array = new JSONArray();
       
       for(String url : imageUrls){
    	   JSONObject json = new JSONObject();
			try {
				json.put("fileType", "image");
				json.put("filePath", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
       }
       
       functionFile.setFilePaths(array.toString());       
       InfoDatabase.getInstance().updateFunctionFile(functionFile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
      getMenuInflater().inflate(R.menu.image_delete_share, menu);
      return super.onCreateOptionsMenu(menu);
    }

    @Override   
    public boolean onOptionsItemSelected(MenuItem item){
    	// Both menu actions need a current image, so with no paths they go straight to the default
    	// handling.
    	if(imageUrls.isEmpty()){
    		return super.onOptionsItemSelected(item);
    	}
    	
        if (item.getItemId() == R.id.menu_delete) {
           handleDelete();
        }else if(item.getItemId() == R.id.menu_share){
           // Sharing uses the cached bitmap. If this page has not loaded yet, there is nothing to
           // save and a failure toast is shown instead.
           Bitmap bitmap = CacheManager.getInstance().getFileIconCache().getBitmap(imageUrls.get(pager.getCurrentItem()));
           Log.i(TAG, "imgPosition="+imageUrls.get(pager.getCurrentItem())+" bitmap="+bitmap);
           if(bitmap==null){
        	   Toast.makeText(this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
           }else{
              new ShareImageTask().execute();
           }        
        }
        
    	return super.onOptionsItemSelected(item);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saves the index of the visible page; with no paths there is no pager.
        if (pager != null) {
            outState.putInt(STATE_POSITION, pager.getCurrentItem());
        }
    }
    
    /**
     * Adapter over the activity's path list. Each page is built fresh from the cache when it is
     * instantiated.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private List<String> imageUrls;
        private LayoutInflater inflater;

        ImagePagerAdapter(List<String> imageUrls){
            this.imageUrls = imageUrls;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            container.removeView((View) object);
        }

        @Override
        public int getCount(){
            return imageUrls.size();
        }
        
        @Override
        public int getItemPosition(Object object){        	
        	// Returning POSITION_NONE marks every existing page as stale after a data change, so
        	// deletions redraw correctly at the cost of re-creating the views.
        	return POSITION_NONE;
        }        

        @Override
        public Object instantiateItem(ViewGroup view, int position){
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.item_pager_photoview);
            
            Bitmap b = CacheManager.getInstance().getFileIconCache().getBitmap(imageUrls.get(position));
            
            // A cached bitmap is shown at once with a null tag; only views still waiting for a
            // load carry their path as a tag.
            if(b!=null){
               imageView.setOnViewTapListener(ImagePagerActivity.this);
               imageView.setImageBitmap(b);					   
			   imageView.setTag(null);
            }else{
               // placeholder until the image is loaded in the background
               imageView.setImageResource(R.drawable.icon_empty);
               // The path is stored as the view's tag alongside the queued load request for that
               // view.
               imageView.setTag(imageUrls.get(position));
               iconLoadQueue.enqueue(new ImageItem(imageUrls.get(position), imageView, 
					CacheManager.getInstance().getFileIconCache(), imageWidth, imageHeight));			 
            }

            // The root layout, not the PhotoView, is added and returned as the page key.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            // Pages are matched by the root layout that instantiateItem returns.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState(){
            return null;
        }

    }

    
 	@Override
	public void onViewTap(View view, float x, float y){
	}

 	/**
 	 * Writes the current cached bitmap to a fixed temporary JPEG path off the main thread, then
 	 * passes the file to the share helper.
 	 */
 	private class ShareImageTask extends AsyncTask{
  		
  		public ShareImageTask(){
  			new StringBuilder().append(InfoConstants.SD_ROOT_PATH).append("/.mInfos/temp").append("/minfo_share_tmp.jpg");
  		}
  		
  		@Override
  		protected Object doInBackground(Object... params)
  		{
             // The bitmap is looked up in the cache again by the current page's path when the
             // background work runs.
             return AppHelper.saveBitmapToFile(
				 CacheManager.getInstance().getFileIconCache().getBitmap(imageUrls.get(pager.getCurrentItem())),
				 InfoConstants.SD_ROOT_PATH+"/.mInfos/temp/minfo_share_tmp.jpg");
  		}
  		
  		@Override
  		protected void onPostExecute(Object object){
  			// The progress dialog was shown in onPreExecute, so it is dismissed before either
  			// branch runs.
  			mProgressDialog.dismiss();
  			File file = (File)object;
  	  		if(file!=null){
  	  		   AppHelper.shareImage(ImagePagerActivity.this, file);		   	  		  
  	  		}else{
  	  		   Toast.makeText(ImagePagerActivity.this, getString(R.string.share_failed), 1000).show();
  	  		}
  	  		// The analytics event is recorded whether or not the file was written.
  	  		StatService.onEvent(ImagePagerActivity.this, "share_img"  , "share_img", 1);
  		}
  		
  		@Override
  		protected void onPreExecute(){
  			super.onPreExecute();
  			// A single progress dialog is created on the first share and reused for later ones.
  			if(mProgressDialog==null){
  			   mProgressDialog = new ProgressDialog(ImagePagerActivity.this);
  			}
  			
  			mProgressDialog.setMessage(getString(R.string.message_wait, "......"));
  			mProgressDialog.show();
  		}
  		
  	}
}
