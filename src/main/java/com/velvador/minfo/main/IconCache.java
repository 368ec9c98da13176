/*
 * Stores bitmaps by package name in one static map shared by all callers; adding the same name
 * again replaces its bitmap.
 */
package com.velvador.minfo.main;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class IconCache {
    static Map<String,Bitmap> bitmapMap =new HashMap<String,Bitmap>();
    public static void addIcon(String pkgName,Bitmap bitmap){
        bitmapMap.put(pkgName,bitmap);
    }
    /**
     * True even if a null bitmap was stored, where getIcon then returns null.
     */
    public static boolean hasIcon(String pkgName){
        return bitmapMap.containsKey(pkgName);
    }
    public static Bitmap getIcon(String pkgName){
        return bitmapMap.get(pkgName);
    }



}
