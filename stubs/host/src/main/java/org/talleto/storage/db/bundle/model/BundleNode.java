// Stand-in for the server core: a row of the bundle files table: a stored item (node id and path) of a bundle, with the
// component details it was first stored with.
package org.talleto.storage.db.bundle.model;

import lombok.Data;

@Data
public class BundleNode {
    private long id;
    private long bundleId;
    private long nodeId;
    private String repoPath;
    private String originalFileDetails;
}
