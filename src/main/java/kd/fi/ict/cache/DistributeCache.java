/*
 * Keeps string values by key in a per-instance ConcurrentHashMap. put replaces any earlier value,
 * and the map rejects null keys or values.
 */
package kd.fi.ict.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模块划分的共享缓存
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }
}
