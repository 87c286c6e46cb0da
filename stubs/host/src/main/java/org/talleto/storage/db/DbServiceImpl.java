// Stand-in for the server core: the database service; the stand-in keeps items as files and answers the core's
// default embedded database.
package org.talleto.storage.db;

import org.jalrenor.storage.DbType;
import org.springframework.stereotype.Service;

@Service
public class DbServiceImpl implements DbService {

    @Override
    public DbType getDatabaseType() {
        return DbType.DERBY;
    }
}
