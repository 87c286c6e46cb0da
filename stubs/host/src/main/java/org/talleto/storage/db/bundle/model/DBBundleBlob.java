// Stand-in for the server core: a row of the bundle blobs table (id, the bundle's id, its signed JWS).
package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DBBundleBlob {
    private long id;
    private long bundleId;
    private String data;
}
