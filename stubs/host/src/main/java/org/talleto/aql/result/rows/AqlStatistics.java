// Stand-in for the server core: a row of download statistics (when an item was last downloaded here and through
// remotes).
package org.talleto.aql.result.rows;

import java.util.Date;

public interface AqlStatistics {

    Date getDownloaded();

    Date getRemoteDownloaded();
}
