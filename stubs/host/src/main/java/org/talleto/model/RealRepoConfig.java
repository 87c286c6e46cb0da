// Stand-in for the server core: the stored configuration of a local or remote repository.
package org.talleto.model;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

public class RealRepoConfig extends RepoConfig {
    public RealRepoConfig(String key, RepoDetailsType repoType, RepoType packageType) {
        super(key, repoType, packageType);
    }
}
