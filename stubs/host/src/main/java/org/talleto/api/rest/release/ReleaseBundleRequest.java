// Stand-in for the server core: a query for the candidates of a release bundle (JSON: aql, an items.find(...) query).
package org.talleto.api.rest.release;

import lombok.Data;

@Data
public class ReleaseBundleRequest {
    private String aql;
}
