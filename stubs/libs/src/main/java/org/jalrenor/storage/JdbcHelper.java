// Stand-in for the maker's storage library: the server database's connections.
package org.jalrenor.storage;

import javax.sql.DataSource;

public class JdbcHelper {

    private final DataSource dataSource;

    public JdbcHelper(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
