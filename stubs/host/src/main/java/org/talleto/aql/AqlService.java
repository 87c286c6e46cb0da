// Stand-in for the server core: runs AQL queries.
package org.talleto.aql;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;

public interface AqlService {

    AqlEagerResult<AqlItem> executeQueryEager(AqlApiElement query);
}
