// Stand-in for the maker's storage library: closes a JDBC connection with its statement and result quietly.
package org.jalrenor.storage.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public final class DbUtils {

    private DbUtils() {
    }

    /**
     * Closes the result, the statement and the connection (taken from the data source), each quietly.
     */
    public static void close(Connection connection, Statement statement, ResultSet resultSet, DataSource dataSource) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // closing quietly
            }
        }
        DbStatementUtils.close(statement);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // closing quietly
            }
        }
    }
}
