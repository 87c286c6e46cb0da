// Stand-in for the server core: the checks and conversions that the security REST API's handlers share.
package org.talleto.rest.common.security;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AclService;
import org.talleto.api.security.UserGroupService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.xstream.security.AceImpl;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.security.AceInfo;
import org.talleto.security.PermissionTargetAcls;
import org.talleto.security.PermissionTargetNaming;
import org.talleto.security.PrincipalConfiguration;

public abstract class RestSecurityHelperCommon {

    /**
     * The repository keys that stand for all repositories, all locals, all remotes.
     */
    private static final List<String> ANY_KEYS = Arrays.asList("ANY", "ANY LOCAL", "ANY REMOTE");

    private RestSecurityHelperCommon() {
    }

    /**
     * The first key that is no local (not a cache) or remote repository (a remote's cache stands for the remote),
     * nor one of ANY, ANY LOCAL, ANY REMOTE; null when all exist.
     */
    public static String getFirstNonExistingRepoFromList(List<String> repoKeys, CentralConfigService configService,
            AclService aclService) {
        Map<String, LocalRepoDescriptor> locals = configService.getDescriptor().getLocalRepositoriesMap();
        for (String repoKey : aclService.convertCachedRepoKeysToRemote(repoKeys)) {
            if (ANY_KEYS.contains(repoKey) || locals.containsKey(repoKey)) {
                continue;
            }
            RepoDescriptor repo = ContextHelper.get().getRepositoryService().repoDescriptorByKey(repoKey);
            if (!(repo instanceof RemoteRepoDescriptor)) {
                return repoKey;
            }
        }
        return null;
    }

    /**
     * Refuses (400) principals that are neither known users or groups nor already in the target's list.
     */
    public static void checkForNonExistingPrinciples(UserGroupService userGroupService,
            PrincipalConfiguration principals, PermissionTargetAcls existing) {
        if (principals == null) {
            return;
        }
        Set<String> existingUsers = new HashSet<>();
        Set<String> existingGroups = new HashSet<>();
        if (existing != null && existing.getRepoAcl() != null) {
            for (AceInfo ace : existing.getRepoAcl().getAces()) {
                (ace.isGroup() ? existingGroups : existingUsers).add(ace.getPrincipal());
            }
        }
        if (principals.getUsers() != null) {
            for (String user : principals.getUsers().keySet()) {
                if (!existingUsers.contains(user) && userGroupService.findUser(user, false) == null) {
                    throw new BadRequestException(
                            "Permission target contains a reference to a non-existing user '" + user + "'.");
                }
            }
        }
        if (principals.getGroups() != null) {
            for (String group : principals.getGroups().keySet()) {
                if (!existingGroups.contains(group) && userGroupService.findGroup(group) == null) {
                    throw new BadRequestException(
                            "Permission target contains a reference to a non-existing group '" + group + "'.");
                }
            }
        }
    }

    /**
     * One entry a user and a group of the principals, its mask made of the permissions given (r, n, w, d, m).
     */
    public static Set<AceInfo> getAcesForAcl(PrincipalConfiguration principals, PermissionTargetNaming naming) {
        Set<AceInfo> aces = new HashSet<>();
        if (principals != null) {
            addAces(aces, principals.getUsers(), false);
            addAces(aces, principals.getGroups(), true);
        }
        return aces;
    }

    private static void addAces(Set<AceInfo> aces, Map<String, Set<String>> principals, boolean group) {
        if (principals == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> principal : principals.entrySet()) {
            int mask = 0;
            for (int i = 0; i < SecurityModelPopulator.PERMISSIONS.length; i++) {
                if (principal.getValue() != null && principal.getValue().contains(SecurityModelPopulator.PERMISSIONS[i])) {
                    mask |= SecurityModelPopulator.MASKS[i];
                }
            }
            aces.add(new AceImpl(principal.getKey(), group, mask));
        }
    }
}
