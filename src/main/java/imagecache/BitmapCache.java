/*
 * Keeps up to a fixed number of bitmaps by string key and recycles each one as it leaves. When the
 * cache is full, put evicts the entry read least recently. put, get, recycleAll and eviction all
 * run under one lock, so entries and recycleCount only change inside it. get refreshes an entry's
 * last-use time, and evictLeastRecent scans those times to choose its victim.
 */
package imagecache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapCache {

	private int capacity = 40;
	private int recycleCount = 0; // 执行了回收的次数
	private Map<String, CacheEntry> entries;

	private final Object lock = new Object();

	public BitmapCache(int capacity) {
		this.entries = new HashMap<String, CacheEntry>();
		this.capacity = capacity;
		this.recycleCount = 0;
	}

	/**
	 * A linear scan over a copy of the values; on a tie the earlier entry in HashMap order stays.
	 * With last-use times 5, 3 and 8, the entry at 3 is removed.
	 */
	private void evictLeastRecent() {
		synchronized (lock) {
			if (!entries.isEmpty()) {
				List<CacheEntry> values = new ArrayList<CacheEntry>(
						entries.values());
				CacheEntry oldest = values.get(0);
				for (int i = 1; i < values.size(); i++) {
					CacheEntry entry = values.get(i);
					if (entry.getLastUseTime() < oldest.getLastUseTime()) {
						oldest = entry;
					}
				}
				if (oldest != null) {
					Log.d("Minfo.Log", "[recycle item=" + oldest.getKey()
							+ " mRelseseCount=" + recycleCount + " lastUseTime ="
							+ oldest.getLastUseTime() + "]");
					// The removed entry's bitmap is recycled at once, so any caller still holding
					// that Bitmap must not draw it.
					entries.remove(oldest.key).recycle();
					System.gc();
				}
				recycleCount++;
			}
		}
	}

	public void put(String key, Bitmap bitmap) {
		synchronized (lock) {
			// When the key is already present, the old bitmap stays and the passed one is neither
			// stored nor recycled.
			if (entries.containsKey(key)) {
				Log.d("Minfo.Log", "current pool has this item =" + key + " " + hashCode());
				return;
			}
			// Evicting before inserting keeps the size at capacity or below.
			if (entries.size() >= capacity) {
				evictLeastRecent();
			}
			CacheEntry v = entries.put(key, new CacheEntry(key, bitmap));
			Log.d("Minfo.Log", "current pool size:" + entries.size() + " add item=" + key + " cacheBitmap=" + v);
		}
	}

	public Bitmap get(String key) {
		synchronized (lock) {
			if (entries != null) {
				CacheEntry item = entries.get(key);
				if (item != null) {
					Log.d("Minfo.Log", "[use item=" + key + "] " + item.bitmap);
					// Reading an entry makes it the last one eviction will choose.
					item.setLastUseTime(System.currentTimeMillis());
					return item.bitmap;
				}
			}
			return null;
		}
	}

	public Bitmap getBitmap(String key) {
		return get(key);
	}

	public void recycleAll() {
		synchronized (lock) {
			if (!entries.isEmpty()) {
				Collection<CacheEntry> entris = entries.values();
				for (CacheEntry entry : entris)
					entry.recycle();
			}
			recycleCount = 0;
			Log.d("Minfo.Log", "recycleAll bitmaps!");
			entries.clear();
		}
	}

	public class CacheEntry {
		private String key;
		private Bitmap bitmap;
		/**
		 * An entry that is never read is ranked by the time it was put.
		 */
		private long lastUseTime = System.currentTimeMillis();

		public CacheEntry(String key, Bitmap bitmap) {
			this.key = key;
			this.bitmap = bitmap;
		}

		public String getKey() {
			return key;
		}

		public long getLastUseTime() {
			return lastUseTime;
		}

		/**
		 * Skips bitmaps that are already recycled and clears the reference, so calling it twice is
		 * harmless.
		 */
		public boolean recycle() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			return false;
		}

		public void setLastUseTime(long lastUseTime) {
			this.lastUseTime = lastUseTime;
		}
	}

}
