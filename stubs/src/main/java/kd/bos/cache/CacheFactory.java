/*
 * Stand-in of the platform's cache factory: the common factory gives one in-memory sessionless cache per
 * region and the temporary file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, SessionlessCache<?>> regions = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    @SuppressWarnings("unchecked")
    public <T> SessionlessCache<T> getDistributeSessionlessCache(String region) {
        return (SessionlessCache<T>) regions.computeIfAbsent(region, r -> new SessionlessCache<T>());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
