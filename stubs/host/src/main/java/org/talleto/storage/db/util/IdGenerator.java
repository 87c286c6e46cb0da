// Stand-in for the server core: hands out the database's unique ids (the stand-in: counting up in this process).
package org.talleto.storage.db.util;

import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

public class IdGenerator {

    /**
     * The connections to the unique ids table, when there is a database.
     */
    protected DataSource uniqueIdsDataSource;

    private final AtomicLong current = new AtomicLong();

    /**
     * How many ids a node reserves at once.
     */
    protected long step() {
        return 100L;
    }

    public void initialize(long currentValue) {
        initializeIndex(currentValue);
    }

    protected void initializeIndex(long currentValue) {
        current.set(currentValue);
    }

    public long nextId() {
        return current.incrementAndGet();
    }
}
