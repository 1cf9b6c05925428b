/*
 * Accumulates one Log per key in insertion order. Entries with equal keys are merged by adding or
 * subtracting in place.
 */
package kd.fi.ict.pullcheck;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogList<K extends Key> {
    private Map<K, Log> values = new LinkedHashMap<>();

    /**
     * The first Log stored for a key is the caller's own object, and later adds mutate it, so that
     * object changes too.
     */
    public void add(K key, Log data) {
        Log log = values.get(key);
        if (log == null) {
            values.put(key, data);
        } else {
            log.add(data);
        }
    }

    /**
     * Entries from the other list are shared rather than copied, so later merges here also change
     * that list's Log objects.
     */
    public void add(LogList list) {
        Map<K, Log> vals = list.values;
        for (Map.Entry<K, Log> entry : vals.entrySet()) {
            K key = entry.getKey();
            Log data =  entry.getValue();
            Log log = values.get(key);
            if (log == null) {
                values.put(key, data);
            } else {
                log.add(data);
            }
        }
    }
    
    /**
     * For a key absent here, the incoming Log is negated in place and stored, so the other list's
     * entry also ends up negated.
     */
    public void substract(LogList list) {
        Map<K, Log> vals = list.values;
        for (Map.Entry<K, Log> entry : vals.entrySet()) {
        	K key = entry.getKey();
        	Log data =  entry.getValue();
            Log log = values.get(key);
            if (log == null) {
                data.negate();
                values.put(key, data);
            } else {
                log.subtract(data);
            }
        }
    }
    
    public Map<K, Log> getData() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        this.values.clear();
    }
}
