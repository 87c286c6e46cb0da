// Stand-in for the server core: the database service, as far as the add-ons ask it.
package org.talleto.storage.db;

import org.jalrenor.storage.DbType;

public interface DbService {

    DbType getDatabaseType();

    /**
     * Runs the work as one transaction (the stand-in has none: it runs the work); a checked failure comes back
     * unchecked.
     */
    default <T> T invokeInTransaction(String transactionName, java.util.concurrent.Callable<T> work) {
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(transactionName + ": " + e.getMessage(), e);
        }
    }
}
