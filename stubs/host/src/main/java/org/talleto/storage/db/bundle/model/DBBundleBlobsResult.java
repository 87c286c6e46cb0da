// Stand-in for the server core: a bundle's signed JWS (its blob) with the bundle's storing repository.
package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DBBundleBlobsResult {
    private String data;
    private String storingRepo;
}
