// Stand-in for the server core: the v2 security REST API's permission targets (repository, build and release bundle
// sections, actions read, annotate, write, delete, manage), over the ACL service; admin only.
package org.talleto.rest.common.service.security.permissions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.common.validator.XSSValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.AclService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.model.xstream.security.RepoPermissionTargetImpl;
import org.talleto.rest.common.security.RestSecurityHelperCommon;
import org.talleto.rest.common.security.SecurityModelPopulator;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.AceInfo;
import org.talleto.security.PermissionTargetAcls;
import org.talleto.security.PermissionTargetConfigurationImpl;
import org.talleto.security.PermissionTargetNaming;
import org.talleto.security.PrincipalConfiguration;
import org.talleto.security.RepoAcl;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.UserInfo;
import org.talleto.security.permissions.PermissionTargetActionsModel;
import org.talleto.security.permissions.PermissionTargetModel;
import org.talleto.security.permissions.PermissionTargetSectionModel;
import org.talleto.security.permissions.SecurityEntityPermissionSectionModel;
import org.talleto.security.permissions.SecurityEntityPermissionTargetModel;

@Component
public class RestSecurityRequestHandlerV2 {

    /**
     * The v2 actions by the permission letters of the v1 API.
     */
    private static final Map<String, String> ACTIONS = Map.of("r", "read", "n", "annotate", "w", "write",
            "d", "delete", "m", "manage");

    @Autowired
    private AclService aclService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private UserGroupService userGroupService;
    @Autowired
    private CentralConfigService configService;
    @Autowired
    private org.talleto.storage.db.bundle.dao.ArtifactBundlesDao bundlesDao;

    private void assertAdmin() {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
    }

    public Set<SecurityEntityListItem> getAllPermissionTargets(HttpServletRequest request) {
        assertAdmin();
        Set<SecurityEntityListItem> items = new LinkedHashSet<>();
        for (String name : aclService.getAllPermissionTargetNames()) {
            try {
                items.add(new SecurityEntityListItem(name, RestUtils.getRestApiUrl(request) + "/v2/security/permissions/"
                        + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return items;
    }

    public boolean isPermissionTargetExists(String name) {
        assertAdmin();
        return aclService.getAllPermissionTargetNames().contains(name);
    }

    /**
     * The permission target of that name, null when there is none.
     */
    public PermissionTargetModel getPermissionTarget(String name, PermissionTargetNaming naming) {
        if (!isPermissionTargetExists(name)) {
            return null;
        }
        PermissionTargetAcls acls = aclService.getPermissionTargetAcls(name);
        PermissionTargetModel model = new PermissionTargetModel();
        model.setName(name);
        model.setRepo(toSection(acls.getRepoAcl()));
        model.setBuild(toSection(acls.getBuildAcl()));
        model.setReleaseBundle(toSection(acls.getReleaseBundleAcl()));
        return model;
    }

    /**
     * Creates the permission target of that name; 409 when it exists.
     */
    public void createPermissionTarget(String name, PermissionTargetModel model, PermissionTargetNaming naming) {
        if (isPermissionTargetExists(name)) {
            throw new ConflictException("Permission target '" + name + "' already exists.");
        }
        save(name, model);
    }

    /**
     * Replaces the permission target of that name (a section left out is removed); 404 when there is none.
     */
    public void updatePermissionTarget(String name, PermissionTargetModel model, PermissionTargetNaming naming) {
        if (!isPermissionTargetExists(name)) {
            throw new NotFoundException("Permission target '" + name + "' does not exist.");
        }
        save(name, model);
    }

    public void deletePermissionTarget(String name) {
        if (!isPermissionTargetExists(name)) {
            throw new NotFoundException("Permission target '" + name + "' does not exist.");
        }
        aclService.savePermissionTargetAcls(new PermissionTargetAcls(name, null, null, null));
    }

    /**
     * The permission targets that name the user, each with the sections and actions they give it.
     */
    public List<SecurityEntityPermissionTargetModel> getUserPermissionsSecurityEntity(String userName) {
        assertAdmin();
        UserInfo user = userGroupService.findUser(userName, false);
        if (user == null) {
            throw new NotFoundException("User '" + userName + "' does not exist.");
        }
        return entityPermissions(userName, false);
    }

    /**
     * The permission targets that name the group, each with the sections and actions they give it.
     */
    public List<SecurityEntityPermissionTargetModel> getGroupPermissionsSecurityEntity(String groupName) {
        assertAdmin();
        if (userGroupService.findGroup(groupName) == null) {
            throw new NotFoundException("Group '" + groupName + "' does not exist.");
        }
        return entityPermissions(groupName, true);
    }

    private List<SecurityEntityPermissionTargetModel> entityPermissions(String principal, boolean group) {
        List<SecurityEntityPermissionTargetModel> models = new ArrayList<>();
        for (String name : aclService.getAllPermissionTargetNames()) {
            PermissionTargetAcls acls = aclService.getPermissionTargetAcls(name);
            SecurityEntityPermissionTargetModel model = new SecurityEntityPermissionTargetModel();
            model.setName(name);
            model.setRepo(entitySection(acls.getRepoAcl(), principal, group));
            model.setBuild(entitySection(acls.getBuildAcl(), principal, group));
            model.setReleaseBundle(entitySection(acls.getReleaseBundleAcl(), principal, group));
            if (model.getRepo() != null || model.getBuild() != null || model.getReleaseBundle() != null) {
                models.add(model);
            }
        }
        return models;
    }

    private static SecurityEntityPermissionSectionModel entitySection(RepoAcl acl, String principal, boolean group) {
        if (acl == null) {
            return null;
        }
        for (AceInfo ace : acl.getAces()) {
            if (ace.isGroup() == group && ace.getPrincipal().equals(principal)) {
                PermissionTargetSectionModel section = toSection(acl);
                SecurityEntityPermissionSectionModel model = new SecurityEntityPermissionSectionModel();
                model.setRepositories(section.getRepositories());
                model.setIncludePatterns(section.getIncludePatterns());
                model.setExcludePatterns(section.getExcludePatterns());
                Map<String, Set<String>> principals = group ? section.getActions().getGroups()
                        : section.getActions().getUsers();
                model.setActions(principals.get(principal));
                return model;
            }
        }
        return null;
    }

    private void save(String name, PermissionTargetModel model) {
        if (StringUtils.isNotBlank(model.getName()) && !name.equals(model.getName())) {
            throw new BadRequestException("The permission target name that was provided in the request path does not "
                    + "match the permission target name in the provided permission target object.");
        }
        XSSValidator.validate("Name", name).ifPresent(error -> {
            throw new BadRequestException(error);
        });
        if (model.getRepo() != null && model.getRepo().getRepositories() != null) {
            String missingRepo = RestSecurityHelperCommon.getFirstNonExistingRepoFromList(
                    model.getRepo().getRepositories(), configService, aclService);
            if (StringUtils.isNotBlank(missingRepo)) {
                throw new BadRequestException("Permission target contains a reference to a non-existing repository '"
                        + missingRepo + "'.");
            }
        }
        PermissionTargetAcls existing = aclService.getPermissionTargetAcls(name);
        for (PermissionTargetSectionModel section : Arrays.asList(model.getRepo(), model.getBuild(),
                model.getReleaseBundle())) {
            if (section != null) {
                RestSecurityHelperCommon.checkForNonExistingPrinciples(userGroupService, principals(section), existing);
            }
        }
        aclService.savePermissionTargetAcls(new PermissionTargetAcls(name, toAcl(name, model.getRepo()),
                toAcl(name, model.getBuild()), toAcl(name, model.getReleaseBundle())));
    }

    private MutableRepoAclImpl toAcl(String name, PermissionTargetSectionModel section) {
        if (section == null) {
            return null;
        }
        RepoPermissionTargetImpl target = new RepoPermissionTargetImpl(name);
        target.setRepoKeys(section.getRepositories() != null ? section.getRepositories() : new ArrayList<>());
        if (section.getIncludePatterns() != null) {
            target.setIncludesPattern(String.join(",", section.getIncludePatterns()));
        }
        if (section.getExcludePatterns() != null) {
            target.setExcludesPattern(String.join(",", section.getExcludePatterns()));
        }
        MutableRepoAclImpl acl = new MutableRepoAclImpl();
        acl.setPermissionTarget(target);
        acl.setAces(RestSecurityHelperCommon.getAcesForAcl(principals(section), PermissionTargetNaming.NAMING_BACKEND));
        acl.setUpdatedBy(authorizationService.currentUsername());
        return acl;
    }

    /**
     * The section's users and groups with the v1 API's permission letters for its actions.
     */
    private static PrincipalConfiguration principals(PermissionTargetSectionModel section) {
        PrincipalConfiguration principals = new PrincipalConfiguration();
        if (section.getActions() != null) {
            principals.setUsers(convert(section.getActions().getUsers(), true));
            principals.setGroups(convert(section.getActions().getGroups(), true));
        }
        return principals;
    }

    private static Map<String, Set<String>> convert(Map<String, Set<String>> principals, boolean toLetters) {
        if (principals == null) {
            return null;
        }
        Map<String, Set<String>> converted = new HashMap<>();
        principals.forEach((principal, permissions) -> converted.put(principal, permissions == null ? Set.of()
                : permissions.stream().map(permission -> toLetters ? letter(permission) : ACTIONS.get(permission))
                .filter(java.util.Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new))));
        return converted;
    }

    private static String letter(String action) {
        return ACTIONS.entrySet().stream().filter(entry -> entry.getValue().equals(action)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    private static PermissionTargetSectionModel toSection(RepoAcl acl) {
        if (acl == null) {
            return null;
        }
        PermissionTargetConfigurationImpl config = SecurityModelPopulator.getPermissionTargetConfiguration(acl);
        PermissionTargetSectionModel section = new PermissionTargetSectionModel();
        section.setRepositories(config.getRepositories());
        section.setIncludePatterns(split(config.getIncludesPattern()));
        section.setExcludePatterns(split(config.getExcludesPattern()));
        PermissionTargetActionsModel actions = new PermissionTargetActionsModel();
        actions.setUsers(config.getPrincipals().getUsers() == null ? new HashMap<>()
                : convert(config.getPrincipals().getUsers(), false));
        actions.setGroups(config.getPrincipals().getGroups() == null ? new HashMap<>()
                : convert(config.getPrincipals().getGroups(), false));
        section.setActions(actions);
        return section;
    }

    private static List<String> split(String patterns) {
        return StringUtils.isBlank(patterns) ? new ArrayList<>() : Arrays.asList(StringUtils.split(patterns, ","));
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
        return new java.util.ArrayList<>(names);
    }
}
