// Stand-in for the maker's storage library: the kinds of database the server runs on.
package org.jalrenor.storage;

public enum DbType {
    DERBY, MYSQL, ORACLE, MSSQL, POSTGRESQL, MARIADB
}
