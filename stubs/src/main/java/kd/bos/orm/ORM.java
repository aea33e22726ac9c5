// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

/** Generates ids, one sequence for all entities. */
public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }
}
