// Stand-in for the server core: a permission target as it applies to one user or group (v2 REST API): the sections
// that name it, each with its actions.
package org.talleto.security.permissions;

public class SecurityEntityPermissionTargetModel {

    private String name;
    private SecurityEntityPermissionSectionModel repo;
    private SecurityEntityPermissionSectionModel build;
    private SecurityEntityPermissionSectionModel releaseBundle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SecurityEntityPermissionSectionModel getRepo() {
        return repo;
    }

    public void setRepo(SecurityEntityPermissionSectionModel repo) {
        this.repo = repo;
    }

    public SecurityEntityPermissionSectionModel getBuild() {
        return build;
    }

    public void setBuild(SecurityEntityPermissionSectionModel build) {
        this.build = build;
    }

    public SecurityEntityPermissionSectionModel getReleaseBundle() {
        return releaseBundle;
    }

    public void setReleaseBundle(SecurityEntityPermissionSectionModel releaseBundle) {
        this.releaseBundle = releaseBundle;
    }
}
