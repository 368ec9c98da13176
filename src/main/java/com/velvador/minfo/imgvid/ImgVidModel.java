/*
 * Lazily created holder shared across the process for the image and video screens' bitmap pools,
 * their refresh flags and the list of record-only images. The thumbnail, gallery and record pools,
 * 50 entries each, exist from construction onward. The original-image pool of 6 is created on
 * first request and discarded by clearCacheBitmaps, so callers should fetch it through
 * getOriginalBitmapPoll each time instead of keeping a reference to it.
 */
package com.velvador.minfo.imgvid;

import android.content.Context;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.domain.Domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImgVidModel {
	private static final String TAG = "Minfo.Log";
	private static ImgVidModel imgVidModel;
	
	private BitmapPoll thumbnailBitmapPoll;//管理缩略图的内存
	private BitmapPoll galleryBitmapPoll;
	private BitmapPoll originalBitmapPoll;//管理原图的内存
	private BitmapPoll recordBitmapPoll;//管理仅记录图片的内存
	
	private List<String> cacheViewList;
	
	private boolean needRefreshList;//是否需要刷新列表界面
	private boolean needRefreshGrid;//是否需要刷新表格界面
	
	protected static final Map<String, Boolean> showTempMap = new HashMap<String, Boolean>();
	
	private List<Domain> cacheOnlyImages;//仅记录图片列表
	
	private Context mContext ;
	
    /**
     * Created on the first call; later calls return the same object.
     */
    public static ImgVidModel getInstance() {
		if(imgVidModel == null) imgVidModel = new ImgVidModel();
		return imgVidModel;
	}
	private ImgVidModel(){
		mContext = InfoApplication.getInstance();
		thumbnailBitmapPoll = new BitmapPoll(50);
		galleryBitmapPoll = new BitmapPoll(50);
		recordBitmapPoll = new BitmapPoll(50);
		cacheViewList = new ArrayList<String>();
	}
	
	public BitmapPoll getThumbnailBitmapPoll() {
		return thumbnailBitmapPoll;
	}

	public BitmapPoll getGalleryBitmapPoll() {
		return galleryBitmapPoll;
	}

	public String getImgVidPath(){
		return "/.mInfos/.imgvids";
	}
	
	/**
	 * Creates the list on demand, so it never returns null; clearing sets it back to null, and the
	 * next call creates a fresh list.
	 */
	public List<Domain> getCacheOnlyImages() {
		if(cacheOnlyImages == null){
			cacheOnlyImages = new ArrayList<Domain>();
		}
		return cacheOnlyImages;
	}
	
	public void clearCacheOnlyImages() {
		if(cacheOnlyImages != null){
			cacheOnlyImages.clear();
			cacheOnlyImages = null;
		}
	}
	
	public void cleaeRecordBitmapPoll(){
		if(recordBitmapPoll != null){
			recordBitmapPoll.recycleAll();
		}
	}
	
	public void addCacheOnlyImages(Domain cacheOnlyImage) {
		if(cacheOnlyImages == null){
			cacheOnlyImages = new ArrayList<Domain>();
		}
		cacheOnlyImages.add(cacheOnlyImage);
	}
	
	/**
	 * Recycles the thumbnail and record pools but keeps them, discards the original pool entirely
	 * and leaves the gallery pool untouched.
	 */
	public void clearCacheBitmaps() {
		if(cacheOnlyImages != null){
			cacheOnlyImages.clear();
			cacheOnlyImages = null;
		}
		
		if(originalBitmapPoll != null){
			originalBitmapPoll.recycleAll();
			originalBitmapPoll = null;
		}
		
		if(thumbnailBitmapPoll != null) thumbnailBitmapPoll.recycleAll();
		if(recordBitmapPoll != null) recordBitmapPoll.recycleAll();
	}
	
	/**
	 * Holds at most 6 bitmaps, the smallest limit of the four pools.
	 */
	public BitmapPoll getOriginalBitmapPoll() {
		if(originalBitmapPoll == null){
			originalBitmapPoll = new BitmapPoll(6);
		}
		return originalBitmapPoll;
	}
	
	public boolean isNeedRefreshList() {
		return needRefreshList;
	}
	public void setNeedRefreshList(boolean needRefreshList) {
		this.needRefreshList = needRefreshList;
	}
	public boolean isNeedRefreshGrid() {
		return needRefreshGrid;
	}
	public void setNeedRefreshGrid(boolean needRefreshGrid) {
		this.needRefreshGrid = needRefreshGrid;
	}
	public BitmapPoll getRecordBitmapPoll() {
		return recordBitmapPoll;
	}
	
}
