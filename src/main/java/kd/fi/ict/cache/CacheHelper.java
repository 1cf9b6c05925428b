/*
 * Hands out one DistributeCache per CacheModule, creating it on first request and reusing it
 * afterwards. synchronized keeps two concurrent first calls from creating two caches.
 */
package kd.fi.ict.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存入口：每个模块一份共享缓存
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
