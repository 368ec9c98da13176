/*
 * Reports free space in megabytes for the internal data directory, primary external storage and a
 * fixed second card path, and builds directories, files and random file paths on external storage.
 * Each size method gets its path, wraps it in a StatFs, and converts available blocks to
 * megabytes.
 */
package com.velvador.minfo.common;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velvador.android.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class StorageHelper {
	private static final String TAG = "Minfo.Log";
	public static String getInternalMemoryPath() {
		return Environment.getDataDirectory().getPath();
	}
	
	public static String getExternalMemoryPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public static String getSDCard2MemoryPath() {
		return "/mnt/sdcard2";
	}

	/**
	 * Any exception, such as a path that does not exist, is printed and yields null, which
	 * calculateSizeInMB turns into 0.
	 */
	private static StatFs getStatFs(String path) {
		StatFs statFs = null;
		try {
			statFs = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statFs;
	}

	@SuppressWarnings("deprecation")
	public static float calculateSizeInMB(StatFs statFs) {
		if (statFs != null) {
			// The block size is divided as a float first, so the product is computed in float. For
			// example, 1000 blocks of 4096 bytes give 1000 × 0.00390625 = 3.90625 MB.
			return (statFs.getAvailableBlocks() *
					(statFs.getBlockSize() / (1024 * 1024.0f)));
		} else {
			return 0;
		}
	}

	public static float getAvailableInternalMemorySize() {
		String path = StorageHelper.getInternalMemoryPath();
		StatFs statFs = getStatFs(path);
		return calculateSizeInMB(statFs);
	}

	public static float getAvailableExternalMemorySize() {
		String path = StorageHelper.getExternalMemoryPath();
		StatFs statFs = getStatFs(path);
		return calculateSizeInMB(statFs);
	}

	public static float getAvailableSDCard2MemorySize() {
		String path = StorageHelper.getSDCard2MemoryPath();
		StatFs statFs = getStatFs(path);
		return calculateSizeInMB(statFs);
	}

	public static void createDirInSDCard(String dirPath) {
		// Does nothing while SD_PATH is empty; mkdirs also creates any missing parent directories.
		if (StringUtils.hasText(InfoConstants.SD_PATH)) {
			String path = InfoConstants.SD_PATH + dirPath;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File createFileInSDCard(String dirPath, String fileName) throws IOException {
		// Only builds the File object under the external storage path; nothing is created on disk.
		return new File(getExternalMemoryPath() + dirPath, fileName);
	}
	
	/**
	 * Returns null when SDUtils gives no directory; otherwise returns a fresh random UUID file
	 * name inside it.
	 */
	private static String getEncryFilePath(String appKey) {
		String path = SDUtils.getPDPath(appKey);
		String fileNme;
		if (path == null) {
			Log.e(TAG, "privacyDataPath = null");
			fileNme = null;
		} else {
			fileNme = path + File.separator + UUID.randomUUID().toString();
		}
		return fileNme;
	}

}
