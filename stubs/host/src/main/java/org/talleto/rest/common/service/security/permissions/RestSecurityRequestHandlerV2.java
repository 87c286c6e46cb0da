// Stand-in for the server core: the v2 permission targets of the security REST API over the ACL service (a target's
// repositories and patterns, user and group actions: read, annotate, write, delete, manage).
package org.talleto.rest.common.service.security.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.security.AclService;
import org.talleto.model.xstream.security.AceImpl;
import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.model.xstream.security.RepoPermissionTargetImpl;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.AceInfo;
import org.talleto.security.PermissionTargetNaming;
import org.talleto.security.RepoAcl;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.permissions.PermissionTargetModel;
import org.talleto.security.permissions.SecurityEntityPermissionTargetModel;

@Component
public class RestSecurityRequestHandlerV2 {

    private static final String[] ACTIONS = {"read", "annotate", "write", "delete", "manage"};
    private static final int[] MASKS = {1, 8, 2, 4, 16};

    @Autowired
    private AclService aclService;

    @Autowired
    private org.talleto.storage.db.bundle.dao.ArtifactBundlesDao bundlesDao;

    public List<SecurityEntityPermissionTargetModel> getUserPermissionsSecurityEntity(String userName) {
        return permissionsOf(userName, false);
    }

    public List<SecurityEntityPermissionTargetModel> getGroupPermissionsSecurityEntity(String groupName) {
        return permissionsOf(groupName, true);
    }

    private List<SecurityEntityPermissionTargetModel> permissionsOf(String principal, boolean group) {
        List<SecurityEntityPermissionTargetModel> result = new ArrayList<>();
        for (RepoAcl acl : aclService.getAllRepoAcls()) {
            for (AceInfo ace : acl.getAces()) {
                if (ace.isGroup() == group && ace.getPrincipal().equals(principal)) {
                    result.add(new SecurityEntityPermissionTargetModel(acl.getPermissionTarget().getName(),
                            actions(ace.getMask())));
                }
            }
        }
        return result;
    }

    public boolean isPermissionTargetExists(String name) {
        return aclService.getRepoAcl(name) != null;
    }

    public Set<SecurityEntityListItem> getAllPermissionTargets(HttpServletRequest request) {
        Set<SecurityEntityListItem> items = new LinkedHashSet<>();
        for (RepoAcl acl : aclService.getAllRepoAcls()) {
            String name = acl.getPermissionTarget().getName();
            items.add(new SecurityEntityListItem(name,
                    RestUtils.getRestApiUrl(request) + "/v2/security/permissions/" + name));
        }
        return items;
    }

    /**
     * The target of the name; null when there is none.
     */
    public PermissionTargetModel getPermissionTarget(String name, PermissionTargetNaming naming) {
        RepoAcl acl = aclService.getRepoAcl(name);
        if (acl == null) {
            return null;
        }
        PermissionTargetModel model = new PermissionTargetModel();
        model.setName(acl.getPermissionTarget().getName());
        model.setRepositories(new ArrayList<>(acl.getPermissionTarget().getRepoKeys()));
        model.setIncludePatterns(split(acl.getPermissionTarget().getIncludesPattern()));
        model.setExcludePatterns(split(acl.getPermissionTarget().getExcludesPattern()));
        Map<String, List<String>> users = new LinkedHashMap<>();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (AceInfo ace : acl.getAces()) {
            (ace.isGroup() ? groups : users).put(ace.getPrincipal(), new ArrayList<>(actions(ace.getMask())));
        }
        model.setUsers(users);
        model.setGroups(groups);
        return model;
    }

    public void createPermissionTarget(String name, PermissionTargetModel model, PermissionTargetNaming naming) {
        if (aclService.getRepoAcl(name) != null) {
            throw new BadRequestException("Permission target '" + name + "' already exists");
        }
        aclService.createAcl(toAcl(name, model));
    }

    public void updatePermissionTarget(String name, PermissionTargetModel model, PermissionTargetNaming naming) {
        if (aclService.getRepoAcl(name) == null) {
            throw new NotFoundException("Permission target '" + name + "' does not exist");
        }
        aclService.updateAcl(toAcl(name, model));
    }

    public void deletePermissionTarget(String name) {
        RepoAcl acl = aclService.getRepoAcl(name);
        if (acl == null) {
            throw new NotFoundException("Permission target '" + name + "' does not exist");
        }
        aclService.deleteAcl(acl);
    }

    private static MutableRepoAclImpl toAcl(String name, PermissionTargetModel model) {
        RepoPermissionTargetImpl target = new RepoPermissionTargetImpl(name);
        target.setRepoKeys(model.getRepositories() == null ? new ArrayList<>() : new ArrayList<>(model.getRepositories()));
        target.setIncludesPattern(model.getIncludePatterns() == null ? "**" : String.join(",", model.getIncludePatterns()));
        target.setExcludesPattern(model.getExcludePatterns() == null ? "" : String.join(",", model.getExcludePatterns()));
        Set<AceInfo> aces = new LinkedHashSet<>();
        addAces(aces, model.getUsers(), false);
        addAces(aces, model.getGroups(), true);
        MutableRepoAclImpl acl = new MutableRepoAclImpl();
        acl.setPermissionTarget(target);
        acl.setAces(aces);
        return acl;
    }

    private static void addAces(Set<AceInfo> aces, Map<String, List<String>> principals, boolean group) {
        if (principals != null) {
            principals.forEach((principal, actions) -> aces.add(new AceImpl(principal, group, mask(actions))));
        }
    }

    private static int mask(List<String> actions) {
        int mask = 0;
        for (int i = 0; i < ACTIONS.length; i++) {
            if (actions.contains(ACTIONS[i])) {
                mask |= MASKS[i];
            }
        }
        return mask;
    }

    private static Set<String> actions(int mask) {
        Set<String> actions = new LinkedHashSet<>();
        for (int i = 0; i < ACTIONS.length; i++) {
            if ((mask & MASKS[i]) != 0) {
                actions.add(ACTIONS[i]);
            }
        }
        return actions;
    }

    private static List<String> split(String patterns) {
        List<String> list = new ArrayList<>();
        for (String pattern : (patterns == null ? "" : patterns).split(",")) {
            if (!pattern.isEmpty()) {
                list.add(pattern);
            }
        }
        return list;
    }

    /**
     * The names of the stored (source) release bundles in the repositories (any with none given) whose
     * "<name>/<version>" an include pattern lets in ("**" with none given) and no exclude pattern keeps out, sorted.
     */
    public List<String> getReleaseBundlesByReposAndPatterns(List<String> repos, List<String> includePatterns,
            List<String> excludePatterns) {
        java.util.Set<String> names = new java.util.TreeSet<>();
        try {
            for (org.talleto.storage.db.bundle.model.DBArtifactsBundle bundle : bundlesDao
                    .getAllBundles(org.talleto.bundle.BundleType.SOURCE)) {
                String repo = bundle.getStoringRepo() == null ? "release-bundles" : bundle.getStoringRepo();
                String path = bundle.getName() + "/" + bundle.getVersion();
                if ((repos == null || repos.isEmpty() || repos.contains(repo))
                        && (includePatterns == null || includePatterns.isEmpty() || includePatterns.stream()
                        .anyMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern, path)))
                        && (excludePatterns == null || excludePatterns.stream()
                        .noneMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern, path)))) {
                    names.add(bundle.getName());
                }
            }
        } catch (java.sql.SQLException e) {
            throw new org.talleto.storage.StorageException("Could not read the release bundles", e);
        }
        return new ArrayList<>(names);
    }
}
