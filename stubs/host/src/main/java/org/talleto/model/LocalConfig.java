// Stand-in for the server core: the stored configuration of a local repository.
package org.talleto.model;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

public class LocalConfig extends RealRepoConfig {
    public LocalConfig(String key, RepoType packageType) {
        super(key, RepoDetailsType.LOCAL, packageType);
    }
}
