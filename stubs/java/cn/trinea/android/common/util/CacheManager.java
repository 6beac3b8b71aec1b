// Stand-in for the trinea common library's CacheManager: hands out one shared image file cache.
package cn.trinea.android.common.util;

import cn.trinea.android.common.service.impl.ImageSDCardCache;

public class CacheManager {

	private static ImageSDCardCache imageSDCardCache;

	public static synchronized ImageSDCardCache getImageSDCardCache() {
		if (imageSDCardCache == null) {
			imageSDCardCache = new ImageSDCardCache();
		}
		return imageSDCardCache;
	}
}
