// Stand-in for the server core: a virtual repository's rewriting of external dependencies (git, GitHub, URL) to a remote repository.
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

public class ExternalDependenciesConfig {

    private boolean enabled;
    private RemoteRepoDescriptor remoteRepo;
    private List<String> patterns = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RemoteRepoDescriptor getRemoteRepo() {
        return remoteRepo;
    }

    public void setRemoteRepo(RemoteRepoDescriptor remoteRepo) {
        this.remoteRepo = remoteRepo;
    }

    /**
     * Ant-style patterns of the dependency URLs that may be rewritten.
     */
    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }
}
