/*
 * Takes one distributed lock per entity and data id, keyed "entity_id", and records each acquired
 * lock in a per-thread map. The release call only closes locks found in that map, so it must run
 * on the same thread as the matching requireMutex call.
 */
package kd.fi.ict.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 数据互斥锁：按实体与数据内码加锁，只释放本线程申请到的锁
 */
public class IctDataMutexUtil {

    private static final ThreadLocal<Map<String, DLock>> HELD_LOCKS = ThreadLocal.withInitial(HashMap::new);

    /**
     * 申请互斥锁
     *
     * @return 申请失败的数据内码与锁名
     */
    public static Map<Long, String> requireMutex(String entityName, Set<Long> ids) {
        Map<Long, String> failed = new HashMap<>();
        Map<String, DLock> held = HELD_LOCKS.get();
        for (Long id : ids) {
            String key = lockKey(entityName, id);
            // A key this thread already holds counts as acquired without asking again, so
            // requesting the same id twice never reports it as failed.
            if (held.containsKey(key)) {
                continue;
            }
            DLock lock = DLock.create(key);
            // Does not wait: a lock held elsewhere is reported in the result, not retried.
            if (lock.tryLock()) {
                held.put(key, lock);
            } else {
                failed.put(id, key);
            }
        }
        return failed;
    }

    /**
     * 释放本线程持有的互斥锁
     */
    public static void batchRelease(String entityName, Set<Long> ids) {
        Map<String, DLock> held = HELD_LOCKS.get();
        for (Long id : ids) {
            DLock lock = held.remove(lockKey(entityName, id));
            // Ids this thread never locked, including ones that failed, are skipped.
            if (lock != null) {
                lock.close();
            }
        }
    }

    private static String lockKey(String entityName, Long id) {
        return entityName + "_" + id;
    }
}
