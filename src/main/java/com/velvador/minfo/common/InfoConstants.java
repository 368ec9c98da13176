/*
 * Holds shared static strings, none final: intent extra key names, a default SD root, the backup
 * folder name and a custom storage path.
 */
package com.velvador.minfo.common;

public abstract class InfoConstants {
	
	public static class ExtraKeys{
		public static String PAGER_TITLE = "PAGER_TITLE";
		public static String APP_ID = "APP_ID";
		public static String PIC_PATH = "PIC_PATH";
		
	}
	
	public static  String SD_ROOT_PATH = "/android/os/storage/sdcard0";
	
	public static String BACKUP_DIR_NAME = "/minfo_backup";
	
	public static String customStoragePath ;
	
}
