// Stand-in for the host platform's cache factory: in-memory caches shared by the whole run.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }

    /**
     * Unlike the platform, region and policy are ignored: one shared cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return cache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
