// Stand-in for the maker's storage library: the database kinds the server can run on.
package org.jalrenor.storage;

public enum DbType {
    DERBY, MYSQL, ORACLE, MSSQL, POSTGRESQL, MARIADB
}
