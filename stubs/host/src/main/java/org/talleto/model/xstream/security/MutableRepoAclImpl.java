// Stand-in for the server core: the stored form of a repository permission target's access control list.
package org.talleto.model.xstream.security;

import java.util.HashSet;
import java.util.Set;

import org.talleto.security.AceInfo;
import org.talleto.security.MutableAcl;
import org.talleto.security.RepoAcl;
import org.talleto.security.RepoPermissionTarget;

public class MutableRepoAclImpl implements RepoAcl, MutableAcl<RepoPermissionTarget> {

    private RepoPermissionTarget permissionTarget;
    private Set<AceInfo> aces = new HashSet<>();
    private String updatedBy;

    public MutableRepoAclImpl() {
    }

    /**
     * A copy of the list: its own target and entries.
     */
    public MutableRepoAclImpl(RepoAcl copy) {
        permissionTarget = new RepoPermissionTargetImpl(copy.getPermissionTarget());
        for (AceInfo ace : copy.getAces()) {
            aces.add(new AceImpl(ace.getPrincipal(), ace.isGroup(), ace.getMask()));
        }
        updatedBy = copy.getUpdatedBy();
    }

    @Override
    public RepoPermissionTarget getPermissionTarget() {
        return permissionTarget;
    }

    @Override
    public void setPermissionTarget(RepoPermissionTarget permissionTarget) {
        this.permissionTarget = permissionTarget;
    }

    @Override
    public Set<AceInfo> getAces() {
        return aces;
    }

    @Override
    public void setAces(Set<AceInfo> aces) {
        this.aces = new HashSet<>(aces);
    }

    @Override
    public String getUpdatedBy() {
        return updatedBy;
    }

    @Override
    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
