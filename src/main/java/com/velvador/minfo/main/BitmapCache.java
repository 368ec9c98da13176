package com.velvador.minfo.main;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存
 */
public class BitmapCache {

	static Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * 添加图片
	 * 
	 * @param key
	 *            图片路径
	 * @param bm
	 *            图片
	 */
	public static void putBitmap(String key, Bitmap bm) {
		bitmaps.put(key, bm);
	}

	/**
	 * 得到图片
	 * 
	 * @param key
	 *            图片路径
	 * @return 图片
	 */
	public static Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}

	public static boolean hasBitmap(String key) {
		return bitmaps.containsKey(key);
	}

}
