/*
 * Caches bitmaps by file name up to a fixed count, and when the cache is full it recycles the
 * entry that was used least recently. Every read and write of the map runs under sLock. getItem
 * refreshes an entry's last-use time, and recycleLastUnuseItem compares these times to choose
 * which entry to evict. recycleAll recycles every cached bitmap and empties the map.
 */
package com.velvador.minfo.imgvid;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapPoll {

	private final String TAG = "Minfo.Log";

	public class CacheBitmap {
		private Bitmap bitmap;
		private String fileName;
		/**
		 * Set at creation and refreshed by getItem; the smallest value in the map marks the next
		 * entry to evict.
		 */
		private long lastUseTimeInMills = System.currentTimeMillis();

		public CacheBitmap(String fileName, Bitmap bitmap) {
			this.fileName = fileName;
			this.bitmap = bitmap;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Recycles the bitmap once and drops the reference; the returned value is false in every
		 * case.
		 */
		public boolean recycle() {
			boolean result = false;
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			return result;
		}

		public long getLastUseTimeInMills() {
			return lastUseTimeInMills;
		}

		public void setLastUseTimeInMills(long lastUseTimeInMills) {
			this.lastUseTimeInMills = lastUseTimeInMills;
		}

	}

	private int mPoolSize = 40;
	/**
	 * Counts evictions since the last recycleAll, and is only used in log output.
	 */
	private int mRelseseCount = 0;

	private Map<String, CacheBitmap> cacheBitmaps = new HashMap<String, CacheBitmap>();
	private final Object sLock = new Object();

	public BitmapPoll(int mPoolSize) {
		this.mPoolSize = mPoolSize;
		this.mRelseseCount = 0;
	}

	/**
	 * Any existing entry with the same name is replaced, and the full-pool eviction still runs in
	 * that case.
	 */
	public void addCacheBitmap(CacheBitmap bm) {
		synchronized (sLock) {
			if (cacheBitmaps.size() >= mPoolSize) {
				recycleLastUnuseItem();
			}
			cacheBitmaps.put(bm.fileName, bm);
			Log.i(TAG, "current pool size:" + cacheBitmaps.size());
		}
	}

	public void addCacheBitmap(String fileName, Bitmap bitmap) {
		synchronized (sLock) {
			// An entry that already exists is kept, and the new bitmap is not stored.
			if (cacheBitmaps.containsKey(fileName)) {
				Log.d(TAG, "current pool has this item =" + fileName
						+ " " + hashCode());
			} else {
				if (cacheBitmaps.size() >= mPoolSize) {
					recycleLastUnuseItem();
				}
				CacheBitmap old = cacheBitmaps.put(fileName, new CacheBitmap(
						fileName, bitmap));
				Log.d(TAG,
						"current pool size:" + cacheBitmaps.size() +" add item=" + fileName+" cacheBitmap="+old);
			}
		}
	}

	public void recycleAll() {
		synchronized (sLock) {
			if (!cacheBitmaps.isEmpty()) {
				Collection<CacheBitmap> caches = cacheBitmaps.values();
				for (CacheBitmap item : caches) {
					item.recycle();
				}
			}
			mRelseseCount = 0;
			Log.d(TAG, "recycleAll bitmaps!");
			cacheBitmaps.clear();
		}
	}

	/**
	 * Makes a linear scan for the smallest last-use time; ties go to the entry met first in
	 * HashMap order. With times 100, 50 and 80, the entry at 50 is recycled. Calls made from the
	 * add methods already hold sLock, which Java allows because the lock is reentrant.
	 */
	private void recycleLastUnuseItem() {
		synchronized (sLock) {
			if (!cacheBitmaps.isEmpty()) {
				Collection<CacheBitmap> caches = cacheBitmaps.values();
				List<CacheBitmap> itemList = new ArrayList<CacheBitmap>(caches);
				CacheBitmap unuseCacheBitmap = itemList.get(0);

				for (int i = 1; i < itemList.size(); ++i) {
					CacheBitmap v = itemList.get(i);
					if (v.getLastUseTimeInMills() < unuseCacheBitmap
							.getLastUseTimeInMills()) {
						unuseCacheBitmap = v;
					}
				}

				if (unuseCacheBitmap != null) {
					Log.d(TAG, "[recycle item=" + unuseCacheBitmap.getFileName()+" mRelseseCount="+mRelseseCount+" lastUseTime =" + unuseCacheBitmap.getLastUseTimeInMills() +"]");
					CacheBitmap old = cacheBitmaps.remove(unuseCacheBitmap.fileName);
					old.recycle();
					System.gc();
				}

				++mRelseseCount;
			}
		}
	}

	public Bitmap getItem(String fileName) {
		synchronized (sLock) {
			if (cacheBitmaps != null) {
				CacheBitmap bitmap = cacheBitmaps.get(fileName);
				if (bitmap != null) {
					Log.d(TAG, "[use item="+fileName+"] " + bitmap.bitmap);
					// A hit counts as a use and postpones that entry's eviction.
					bitmap.setLastUseTimeInMills(System.currentTimeMillis());
					return bitmap.bitmap;
				}
			}
			return null;
		}
	}

	public boolean hasItem(String fileName) {
		synchronized (sLock) {
			return cacheBitmaps != null ? cacheBitmaps.containsKey(fileName)
					: false;
		}
	}
}
