// Stand-in for the server core: a row of the release bundles table (id, name, version, status, created, signature,
// type, storing repository).
package org.talleto.storage.db.bundle.model;

import lombok.Data;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;

@Data
public class DBArtifactsBundle {
    private long id;
    private String name;
    private String version;
    private BundleTransactionStatus status;
    private long dateCreated;
    private String signature;
    private BundleType type;
    private String storingRepo;

    /**
     * A new row (INPROGRESS, created now) of the bundle's name, version, signature, type and storing repository.
     */
    public static DBArtifactsBundle buildFrom(ReleaseBundleModel model) {
        DBArtifactsBundle bundle = new DBArtifactsBundle();
        bundle.setName(model.getName());
        bundle.setVersion(model.getVersion());
        bundle.setSignature(model.getSignature());
        bundle.setType(model.getType() == null ? BundleType.TARGET : BundleType.valueOf(model.getType()));
        bundle.setStoringRepo(model.getStoringRepo());
        bundle.setStatus(BundleTransactionStatus.INPROGRESS);
        bundle.setDateCreated(System.currentTimeMillis());
        return bundle;
    }
}
