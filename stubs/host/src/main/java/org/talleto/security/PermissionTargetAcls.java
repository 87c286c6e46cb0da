// Stand-in for the server core: the access control lists that one permission target name stands for.
package org.talleto.security;

public class PermissionTargetAcls {

    private final String name;
    private final RepoAcl repoAcl;
    private final Acl<? extends PermissionTarget> buildAcl;
    private final Acl<? extends PermissionTarget> releaseBundleAcl;

    public PermissionTargetAcls(String name, RepoAcl repoAcl, Acl<? extends PermissionTarget> buildAcl,
            Acl<? extends PermissionTarget> releaseBundleAcl) {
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

    public Acl<? extends PermissionTarget> getBuildAcl() {
        return buildAcl;
    }

    public Acl<? extends PermissionTarget> getReleaseBundleAcl() {
        return releaseBundleAcl;
    }
}
