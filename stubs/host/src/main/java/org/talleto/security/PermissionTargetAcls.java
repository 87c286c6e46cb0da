// Stand-in for the server core: the access control lists that one permission target name stands for (its repository,
// build and release bundle sections; null where it has none).
package org.talleto.security;

public class PermissionTargetAcls {

    private final String name;
    private final RepoAcl repoAcl;
    private final RepoAcl buildAcl;
    private final RepoAcl releaseBundleAcl;

    public PermissionTargetAcls(String name, RepoAcl repoAcl, RepoAcl buildAcl,
            RepoAcl releaseBundleAcl) {
        this.name = name;
        this.repoAcl = repoAcl;
        this.buildAcl = buildAcl;
        this.releaseBundleAcl = releaseBundleAcl;
    }

    public String getName() {
        return name;
    }

    public RepoAcl getRepoAcl() {
        return repoAcl;
    }

    public RepoAcl getBuildAcl() {
        return buildAcl;
    }

    public RepoAcl getReleaseBundleAcl() {
        return releaseBundleAcl;
    }
}
