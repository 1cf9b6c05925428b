// Stand-in for the platform API (kd.bos.cache): a per-thread key/value map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return MAP.get().get(key);
    }

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }
}
