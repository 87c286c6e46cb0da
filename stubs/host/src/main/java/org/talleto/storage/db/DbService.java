// Stand-in for the server core: the database service, as far as the add-ons ask it.
package org.talleto.storage.db;

import org.jalrenor.storage.DbType;

public interface DbService {

    DbType getDatabaseType();
}
