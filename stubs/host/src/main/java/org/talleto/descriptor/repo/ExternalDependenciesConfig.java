// Stand-in for the server core: a virtual repository's rewriting of external dependencies (on/off, the remote
// repository fetching them, the patterns of allowed URLs).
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

    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }
}
