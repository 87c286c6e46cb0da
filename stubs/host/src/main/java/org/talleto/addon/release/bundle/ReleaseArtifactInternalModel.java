// Stand-in for the server core: an artifact of a stored release bundle as the UI lists it (name, path, size, creator).
package org.talleto.addon.release.bundle;

import lombok.Data;

@Data
public class ReleaseArtifactInternalModel {
    private String name;
    private String path;
    private long size;
    private String createdBy;
}
