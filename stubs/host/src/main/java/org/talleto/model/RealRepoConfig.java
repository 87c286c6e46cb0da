// Stand-in for the server core: the stored configuration of a local or remote repository (its key and package type).
package org.talleto.model;

import org.talleto.descriptor.repo.RepoType;

public class RealRepoConfig {
    private final String key;
    private final RepoType packageType;

    public RealRepoConfig(String key, RepoType packageType) {
        this.key = key;
        this.packageType = packageType;
    }

    public String getKey() {
        return key;
    }

    public RepoType getPackageType() {
        return packageType;
    }
}
