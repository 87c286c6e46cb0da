// Stand-in for the server core: the permission targets with their access control lists.
package org.talleto.api.security;

import java.util.List;

import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.security.Acl;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;
import org.talleto.security.RepoAcl;

public interface AclService {

    List<RepoAcl> getAllRepoAcls();

    /**
     * The list of the repository permission target of that name, null when there is none.
     */
    RepoAcl getRepoAcl(String permissionTargetName);

    void createAcl(MutableAcl<? extends PermissionTarget> acl);

    void updateAcl(MutableAcl<? extends PermissionTarget> acl);

    void deleteAcl(Acl<? extends PermissionTarget> acl);

    /**
     * The sections of the permission target of that name (null sections where it has none).
     */
    org.talleto.security.PermissionTargetAcls getPermissionTargetAcls(String name);

    /**
     * Saves the sections of the permission target, replacing all it had (a null section removes that one).
     */
    void savePermissionTargetAcls(org.talleto.security.PermissionTargetAcls acls);

    /**
     * The names of the permission targets, of any section.
     */
    java.util.Set<String> getAllPermissionTargetNames();

    /**
     * The repository keys with each remote's cache key ("<remote>-cache") given as the remote's key.
     */
    List<String> convertCachedRepoKeysToRemote(List<String> repoKeys);

    /**
     * The list with its target's cache keys given as their remotes' keys.
     */
    RepoAcl convertNewAclCachedRepoKeysToRemote(MutableRepoAclImpl acl);
}
