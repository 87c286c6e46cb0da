// Stand-in for the maker's storage library: closes JDBC statements quietly.
package org.jalrenor.storage.util;

import java.sql.SQLException;
import java.sql.Statement;

public final class DbStatementUtils {

    private DbStatementUtils() {
    }

    public static void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // closing quietly
            }
        }
    }
}
