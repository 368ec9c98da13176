/*
 * Lazily created singleton that owns two 50-entry BitmapCaches, one for app icons and one for file
 * icons, plus an info cache and a domain list that clearAll releases.
 */
package imagecache;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.domain.Domain;

import java.util.List;

/** 
 * appIconCache 
 * fileIconCache 
 * infoCache
 *
 */
public class CacheManager {
	
	public BitmapCache getFileIconCache() {
		return fileIconCache;
	}
	public BitmapCache getAppIconCache() {
		return appIconCache;
	}
	private BitmapCache infoCache ;
	private BitmapCache appIconCache ;
	private BitmapCache fileIconCache ;
	private List<Domain> domains ;
	private static CacheManager instance ;
	private CacheManager() {
		InfoApplication.getInstance() ;
		appIconCache = new BitmapCache(50);
		fileIconCache = new BitmapCache(50);
	}
	
	public void clearFileIconCache() {
		if (this.fileIconCache != null) {
			fileIconCache.recycleAll();
		}
	}
	
	/**
	 * The domain list and info cache are dropped to null. The two icon caches are only emptied and
	 * kept, so their getters still return usable caches afterwards.
	 */
	public void clearAll() {
		if (this.domains != null) {
			domains.clear();
			domains = null ;
		}
		
		if (this.infoCache != null) {
			infoCache.recycleAll();
			infoCache = null ;
		}
		
		if (this.appIconCache != null) {
			appIconCache.recycleAll();
		}
		
		if (this.fileIconCache != null) {
			fileIconCache.recycleAll();
		}
	}
	
	/**
	 * The first call builds the instance; later calls return that same object.
	 */
	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager() ;
		}
		return instance ;
	}
}
