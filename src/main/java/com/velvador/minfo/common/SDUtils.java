/*
 * Finds the device's internal and external SD card directories and reports space on a volume. Each
 * directory getter first calls scanVolumes, which walks the StorageManager volume list once per
 * process and caches the results in static fields. probeExternalSd confirms a removable candidate
 * by creating and deleting a test file. isVolumeMounted gates the space queries and the File
 * getters, so they return -1 or null for volumes not in the MEDIA_MOUNTED state. externalPath is
 * filled as a side effect of the scan and the probe.
 */
package com.velvador.minfo.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;

import java.io.File;
import java.io.IOException;

public class SDUtils {

	/**
	 * A removable volume whose path StringUtils.stringContains matches against these keywords is
	 * skipped as an external SD candidate.
	 */
	private static final String[] USB_VOLUME_KEYWORDS = { "usbotg", "usbcard" };

	/**
	 * 内置SD卡目录
	 */
	private static File internalSdDir = null;

	/**
	 * 外置SD卡目录
	 */
	private static File externalSdDir = null;

	/**
	 * Cleared at the start of the first scan, so the volume list is read at most once per process,
	 * even if that scan throws.
	 */
	private static boolean volumesUnscanned = true;
	
	
	 /**
	  * Returns -1 when the volume is not mounted and 0 when StatFs rejects the path. Otherwise it
	  * returns block size times free blocks, e.g. 4096 × 250000 = 1,024,000,000 bytes; the int
	  * count is widened to long before the multiply.
	  */
	 public static long getAvailableBytes(File path){
		 if(isVolumeMounted(path)){
			 long blockSize = 0;
	            int availableBlocks = 0;
	            try {
	                StatFs stat = new StatFs(path.getPath());
	                blockSize = stat.getBlockSize();
	                availableBlocks = stat.getAvailableBlocks();
	            } catch (IllegalArgumentException e) {
	            	return 0L;
	            }

	            return availableBlocks * blockSize;
		 }else{
			 return -1L;
		 }
	 }
	 
	 /**
	  * Does not trigger a scan, so it returns null until a scan or a probe has set externalPath.
	  */
	 public static String getExternalPath(){
		 return externalPath;
	 }
	 
	 /**
	  * Returns the cached directory only while it is mounted, and null otherwise or when no
	  * external card was accepted.
	  */
	 public static File getExternalSdDir() {
	        scanVolumes();
	        return isVolumeMounted(externalSdDir) ? externalSdDir : null;
	 }
	 
	 public static File getInternalSdDir() {
	        scanVolumes();
	        return isVolumeMounted(internalSdDir) ? internalSdDir : null;
	 }
	 
	 /**
	  * Unlike getExternalSdDir, the path is returned without a mount check.
	  */
	 public static String getExternalSdAbsolutePath(){
		 scanVolumes();
		 return externalSdDir == null ? null : externalSdDir.getAbsolutePath();
	 }
	 
	 public static String getInternalSdAbsolutePath(){
			scanVolumes();
			return internalSdDir == null ? null : internalSdDir.getAbsolutePath();
	}
	 
	 /**
	  * Uses the same return convention as getAvailableBytes: -1 when unmounted, 0 on a StatFs
	  * failure, and otherwise block size times block count.
	  */
	 public static long getTotalBytes(File path){
		 if(isVolumeMounted(path)){
			 long blockSize = 0;
	            int totalBlocks = 0;
	            try {
	                StatFs stat = new StatFs(path.getPath());
	                blockSize = stat.getBlockSize();
	                totalBlocks = stat.getBlockCount();
	            } catch (IllegalArgumentException e) {
	            	return 0L;
	            }

	            return blockSize * totalBlocks;
		 }else{
			 return -1L;
		 }
	 }
	 /**
	  * Holds the parent of the last probed test file that was readable, or the accepted external
	  * volume's path. It is null before any scan.
	  */
	 public static String externalPath;


	    /**
	     * Probe and verify that a path is an external SD card by writing a test
	     * file to it.
	     * 
	     * @param testFilePath
	     *            the path to a test file you want to write.
	     */
	    private static boolean probeExternalSd(String testFilePath) {
	        try {
	            File testFile = new File(testFilePath);
	            // externalPath is recorded before the write test, so a readable volume sets it
	            // even when createNewFile then throws.
	            if(testFile.getParentFile().canRead()){
	            	externalPath = testFile.getParent();            
	            }
	            // A test file that already exists makes createNewFile return false without an
	            // error, so the probe still succeeds; only an IOException marks the volume
	            // unwritable.
	            testFile.createNewFile();
	            testFile.delete();
	            return true;
	        } catch (IOException ex) {
	            Log.w("Minfo.Log", "is externalSD", ex);
	            return false;
	        }
	    }

	    private static boolean isVolumeMounted(File volume) {
	    	// Null or empty paths count as not mounted, and no StorageManager call is made.
	    	if (volume == null || TextUtils.isEmpty(volume.getPath())) {
				return false;
			}
	        String volumeState = null;
	        try {     
	            StorageManager storageManager = (StorageManager) InfoApplication.getInstance()
	                    .getSystemService(Context.STORAGE_SERVICE);
	            volumeState = storageManager.getVolumeState(volume.getPath());
	        } catch (Exception ex) {
	            Log.w("Minfo.Log", "isSDMounted", ex);
	            volumeState = Environment.MEDIA_REMOVED;
	        }
	        // Only MEDIA_MOUNTED counts, so a read-only mount yields false.
	        return Environment.MEDIA_MOUNTED.equals(volumeState);
	    }

	    private static void scanVolumes() {
	        if (volumesUnscanned) {
	            volumesUnscanned = false;
	            // Both fields are reset first, so a scan that throws part way keeps only what was
	            // found before the failure.
	            internalSdDir = null;
	            externalSdDir = null;
	            try {

	                StorageManager storageManager = (StorageManager) InfoApplication.getInstance()
	                        .getSystemService(Context.STORAGE_SERVICE);

	                StorageVolume[] volumeList = storageManager.getVolumeList();

	                for (StorageVolume volume : volumeList) {
	                	Log.i("Minfo.Log", "volume.getPath()=" + volume.getPath() + "  isRemovable()=" + volume.isRemovable());
	                    // Removable volumes and paths containing Private are treated as external
	                    // candidates. Every other volume becomes internalSdDir, so the last
	                    // non-removable volume in the list wins.
	                    if (volume.isRemovable() || volume.getPath().contains("Private")) {
	                        // Only the first accepted external volume is kept.
	                        if (externalSdDir != null) {
	                            continue;
	                        }
	                        if (StringUtils.stringContains(volume.getPath(), USB_VOLUME_KEYWORDS)) {
	                            continue;
	                        }
	                        if (probeExternalSd(volume.getPath() + "/test.txt")) {
	                            Log.i("Minfo.Log", "create file succeess in externalSD");
	                            // A UsbDrive path that passes the probe is not stored, so
	                            // externalSdDir stays null and later volumes are still tried.
	                            if (!volume.getPath().contains("UsbDrive")) {
	                                externalSdDir = new File(volume.getPath());
	                                externalPath = volume.getPath();
	                            }
	                            continue;
	                        }
	                        
	                        Log.i("Minfo.Log", "create file fail in externalSD");
	                    } else {
	                        internalSdDir = new File(volume.getPath());
	                        Log.i("Minfo.Log", "is internalSD");
	                    }
	                }
	            } catch (Exception e) {
	            	 Log.w("Minfo.Log", "getSDPath", e);
	            }
	        }
	    }
}
