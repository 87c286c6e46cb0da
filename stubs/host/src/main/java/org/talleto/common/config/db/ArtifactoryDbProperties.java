// Stand-in for the server core: the database settings (the kind of database, setting db.type, default derby).
package org.talleto.common.config.db;

import org.jalrenor.storage.DbType;

public class ArtifactoryDbProperties {

    private final DbType dbType;

    public ArtifactoryDbProperties(DbType dbType) {
        this.dbType = dbType;
    }

    public DbType getDbType() {
        return dbType;
    }
}
