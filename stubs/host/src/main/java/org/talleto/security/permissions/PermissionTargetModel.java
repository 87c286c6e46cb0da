// Stand-in for the server core: a permission target of the v2 security REST API (its repository, build and release
// bundle sections; a section left out grants nothing).
package org.talleto.security.permissions;

public class PermissionTargetModel {

    private String name;
    private PermissionTargetSectionModel repo;
    private PermissionTargetSectionModel build;
    private PermissionTargetSectionModel releaseBundle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PermissionTargetSectionModel getRepo() {
        return repo;
    }

    public void setRepo(PermissionTargetSectionModel repo) {
        this.repo = repo;
    }

    public PermissionTargetSectionModel getBuild() {
        return build;
    }

    public void setBuild(PermissionTargetSectionModel build) {
        this.build = build;
    }

    public PermissionTargetSectionModel getReleaseBundle() {
        return releaseBundle;
    }

    public void setReleaseBundle(PermissionTargetSectionModel releaseBundle) {
        this.releaseBundle = releaseBundle;
    }
}
