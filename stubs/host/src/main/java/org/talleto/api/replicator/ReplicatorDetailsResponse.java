// Stand-in for the server core: the replicator registered on another server (version, external URL).
package org.talleto.api.replicator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReplicatorDetailsResponse {
    private String version;
    private String externalUrl;
}
