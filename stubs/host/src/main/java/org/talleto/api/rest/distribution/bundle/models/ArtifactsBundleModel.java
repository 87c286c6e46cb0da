// Stand-in for the server core: a stored release bundle by id, name, version, status and type.
package org.talleto.api.rest.distribution.bundle.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArtifactsBundleModel {
    private long id;
    private String name;
    private String version;
    private BundleTransactionStatus status;
    private BundleType type;
}
