// Stand-in for the server core: the work context it hands a package-format handler of the repository service: the
// repository's key, the folder the work is about, and named parameters (copied to a context of another repository).
package org.talleto.addon.common.repomd.v2;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.repomd.v2.RepoWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryWorkContext;

public class ArtifactoryRepoWorkContext extends ArtifactoryWorkContext implements RepoWorkContext {
    private final String repoKey;
    private final String contextPath;
    private final Map<String, Object> params = new HashMap<>();

    public ArtifactoryRepoWorkContext(String repoKey, String contextPath) {
        this.repoKey = repoKey;
        this.contextPath = contextPath;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public Object getParam(String name) {
        return params.get(name);
    }

    @Override
    public boolean containsParam(String name) {
        return params.containsKey(name);
    }

    public ArtifactoryRepoWorkContext addParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    @Override
    public RepoWorkContext copyWithRepoKey(String repoKey) {
        ArtifactoryRepoWorkContext copy = new ArtifactoryRepoWorkContext(repoKey, contextPath);
        copy.params.putAll(params);
        return copy;
    }
}
