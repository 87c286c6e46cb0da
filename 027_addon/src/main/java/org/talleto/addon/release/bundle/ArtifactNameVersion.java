package org.talleto.addon.release.bundle;

import lombok.Data;

/**
 * The package name and version that a distribution rule resolves for an artifact; either may stay null.
 */
@Data
public class ArtifactNameVersion {
    private String packageName;
    private String version;
}
