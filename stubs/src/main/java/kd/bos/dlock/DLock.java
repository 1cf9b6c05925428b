// Stand-in for the platform API (kd.bos.dlock): a named lock over an in-process lock table; close() releases it.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DLock implements AutoCloseable {
    private static final ConcurrentMap<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        DLock owner = HELD.putIfAbsent(name, this);
        return owner == null || owner == this;
    }

    @Override
    public void close() {
        HELD.remove(name, this);
    }
}
