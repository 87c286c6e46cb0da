/*
 * Serves admin-only REST operations that list, read, delete, create or replace, and partially
 * update three kinds of security entity: users, groups and permission targets. Each public method
 * first requires the caller to be an admin, then dispatches on the entity type string to a private
 * handler, and answers 400 for any other type. Write operations bind the JSON request body to a
 * configuration object, check it against the path key and the admin rules, and then build or
 * change user, group or ACL models before persisting them through UserGroupService or AclService.
 * Results come back as JAX-RS Responses whose status codes are taken from Apache HttpStatus
 * constants.
 */
package org.talleto.addon.security;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.aol.AolService;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.security.AclService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.common.ConstantValues;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.model.xstream.security.GroupImpl;
import org.talleto.model.xstream.security.MutableRepoAclImpl;
import org.talleto.model.xstream.security.RepoPermissionTargetImpl;
import org.talleto.model.xstream.security.UserGroupImpl;
import org.talleto.rest.common.security.RestSecurityHelperCommon;
import org.talleto.rest.common.security.SecurityModelPopulator;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.security.Acl;
import org.talleto.security.GroupConfigurationImpl;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.PermissionTarget;
import org.talleto.security.PermissionTargetAcls;
import org.talleto.security.PermissionTargetConfigurationImpl;
import org.talleto.security.PermissionTargetNaming;
import org.talleto.security.PrincipalConfiguration;
import org.talleto.security.RepoAcl;
import org.talleto.security.SaltedPassword;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.UserConfigurationImpl;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.UsersSecurityEntityListItem;
import org.codehaus.jackson.JsonParser;
import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.access.client.model.ErrorsModel;
import org.jalrenor.access.client.model.MessageModel;
import org.jalrenor.common.validator.NameValidator;
import org.jalrenor.common.validator.XSSValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * No field is written after the constructor, so one Spring-managed instance keeps no per-request
 * state between calls.
 */
@Component
@Slf4j
public class RestSecurityRequestHandler {

    /**
     * The path segment is matched against these values with a case-sensitive equals, with the
     * constant on the left. A null or unknown entity type therefore falls through to the
     * bad-request branch instead of throwing.
     */
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String PERMISSIONS = "permissions";

    private AclService aclService;
    private AuthorizationService authorizationService;
    private UserGroupService userGroupService;
    private CentralConfigService configService;

    private SecurityService securityService;

    /**
     * All collaborators come in through constructor injection. AolService is the exception: it is
     * looked up from the context on each call that needs it.
     */
    @Autowired
    public RestSecurityRequestHandler(AclService aclService, AuthorizationService authorizationService,
                                      UserGroupService userGroupService, CentralConfigService configService,
                                      SecurityService securityService) {
        this.aclService = aclService;
        this.authorizationService = authorizationService;
        this.userGroupService = userGroupService;
        this.configService = configService;
        this.securityService = securityService;
    }

    /**
     * Builds an unordered set of list items for the requested entity type. Each item carries the
     * entity's name and a URI built from the current request, so clients can follow it to
     * getSecurityEntity. Because the result is a HashSet, callers must not depend on the order of
     * the items.
     */
    public Response getSecurityEntities(HttpServletRequest request, String entityType)
            throws UnsupportedEncodingException {
        // The admin check runs before the type is examined. A non-admin asking for an unknown type
        // therefore gets the authorization error, not a 400.
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            List<UserInfo> allUsers = userGroupService.getAllUsers(true);
            Set<UsersSecurityEntityListItem> toReturn = Sets.newHashSet();
            AolService aolService = ContextHelper.get().beanForType(AolService.class);
            for (UserInfo user : allUsers) {
                // Users that AolService reports as its admin are left out of the listing. This
                // matches getSecurityEntity, which answers 404 for the same users.
                if (!aolService.isAolAdmin(user)) {
                    String username = user.getUsername();
                    // User names may contain spaces, so we need to URL-encode
                    toReturn.add(new UsersSecurityEntityListItem(username,
                            RestUtils.buildSecurityInfoUri(request, entityType, username),
                            user.getRealm()));
                }
            }
            return Response.status(HttpStatus.SC_OK).entity(toReturn).build();
        } else if (GROUPS.equals(entityType)) {
            List<GroupInfo> allGroups = userGroupService.getAllGroups();
            Set<SecurityEntityListItem> toReturn = Sets.newHashSet();
            for (GroupInfo group : allGroups) {
                String groupName = group.getGroupName();
                toReturn.add(new SecurityEntityListItem(groupName,
                        RestUtils.buildSecurityInfoUri(request, entityType, groupName)));
            }
            return Response.status(HttpStatus.SC_OK).entity(toReturn).build();
        } else if (PERMISSIONS.equals(entityType)) {
            Set<SecurityEntityListItem> toReturn = Sets.newHashSet();
            // Permission targets are listed through their repository ACLs, and each entry is named
            // after the ACL's permission target.
            for (Acl repoAcl : aclService.getAllRepoAcls()) {
                PermissionTarget permissionTarget = repoAcl.getPermissionTarget();
                String permissionsTargetName = permissionTarget.getName();
                toReturn.add(new SecurityEntityListItem(permissionsTargetName,
                        RestUtils.buildSecurityInfoUri(request, entityType, permissionsTargetName)));
            }
            return Response.status(HttpStatus.SC_OK).entity(toReturn).build();
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        }
    }

    /**
     * Returns the configuration model of one user, group or permission target named by entityKey.
     * A missing entity gives 404 and an unknown type gives 400. For groups, includeUsers decides
     * whether the member list is looked up and included.
     */
    public Response getSecurityEntity(String entityType, String entityKey, boolean includeUsers) {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            try {
                UserInfo user = userGroupService.findUser(entityKey);
                AolService aolService = ContextHelper.get().beanForType(AolService.class);
                // A hidden AolService admin gets the same 404 as a user that does not exist, so
                // callers cannot tell the two cases apart.
                if (aolService.isAolAdmin(user)) {
                    return Response.status(HttpStatus.SC_NOT_FOUND).build();
                }
                return Response.status(HttpStatus.SC_OK).entity(SecurityModelPopulator.getUserConfiguration(user))
                        .build();
            } catch (UsernameNotFoundException unfe) {
                return Response.status(HttpStatus.SC_NOT_FOUND).build();
            }
        } else if (GROUPS.equals(entityType)) {
            GroupInfo group = userGroupService.findGroup(entityKey);
            if (group == null) {
                return Response.status(HttpStatus.SC_NOT_FOUND).build();
            }
            if (includeUsers) {
                return Response.status(HttpStatus.SC_OK).entity(
                        SecurityModelPopulator
                                .getGroupConfiguration(group, userGroupService.findUsersInGroup(entityKey))).build();
            } else {
                // Passing null instead of a member list tells the populator that no users were
                // requested.
                return Response.status(HttpStatus.SC_OK).entity(SecurityModelPopulator
                        .getGroupConfiguration(group, null)).build();
            }
        } else if (PERMISSIONS.equals(entityType)) {
            RepoAcl acl = aclService.getRepoAcl(entityKey);
            if (acl == null) {
                return Response.status(HttpStatus.SC_NOT_FOUND).build();
            }

            // The cached-to-remote key conversion is applied to a MutableRepoAclImpl built from
            // the fetched ACL. The converted result, not the fetched acl, is what gets serialized.
            MutableRepoAclImpl toModifyAcl = new MutableRepoAclImpl(acl);
            RepoAcl convertedAcl = aclService.convertNewAclCachedRepoKeysToRemote(toModifyAcl);

            return Response.status(HttpStatus.SC_OK)
                    .entity(SecurityModelPopulator.getPermissionTargetConfiguration(convertedAcl)).build();
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        }
    }

    /**
     * Admin-only delete that routes to the handler for the entity type. Each handler does its own
     * existence check and answers 404 on its own.
     */
    public Response deleteSecurityEntity(String entityType, String entityKey) {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            return deleteUser(entityKey);
        } else if (GROUPS.equals(entityType)) {
            return deleteGroup(entityKey);
        } else if (PERMISSIONS.equals(entityType)) {
            return deletePermission(entityKey);
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        }
    }

    private Response deletePermission(String entityKey) {
        // The permission target is looked up by name first, so a missing name gives 404 rather
        // than being passed to deleteAcl.
        RepoAcl repoAcl = aclService.getRepoAcl(entityKey);
        if (repoAcl == null) {
            return Response.status(HttpStatus.SC_NOT_FOUND).build();
        }
        aclService.deleteAcl(repoAcl);
        return Response.status(HttpStatus.SC_OK).entity("Successfully deleted permission Target '" + entityKey + "'")
                .build();
    }

    /**
     * Deletes a group unless doing so would leave the system with no admin at all. A missing group
     * gives 404.
     */
    private Response deleteGroup(String entityKey) {
        if (userGroupService.findGroup(entityKey) == null) {
            return Response.status(HttpStatus.SC_NOT_FOUND).build();
        }
        GroupInfo group = userGroupService.findGroup(entityKey);
        // Last-admin guard. For example, if the admin groups are [ops, admins] and "admins" is
        // being deleted, [ops] remains and the delete goes ahead. If only [admins] exists and
        // adminUserExists() is false, the list becomes empty and the request is refused with 400.
        // Only groups that have admin privileges go through this check.
        if (group != null && group.isAdminPrivileges()) {
            List<String> adminGroupNames = userGroupService.getAllAdminGroupsNames();
            // The group being deleted is removed from the returned list before the emptiness test,
            // so it does not count as a surviving admin group.
            adminGroupNames.remove(entityKey);
            boolean adminUserExists = userGroupService.adminUserExists();
            if (!adminUserExists && adminGroupNames.isEmpty()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Cannot delete group '" + entityKey + "'. " +
                        "There must be at least one user configured with admin privileges.").build();
            }
        }
        userGroupService.deleteGroup(entityKey);
        return Response.status(HttpStatus.SC_OK).entity("Group '" + entityKey + "' has been removed successfully.")
                .build();
    }

    private Response deleteUser(String entityKey) {
        // Check if the user exists.
        try {
            // Any exception from the lookup is treated as "user not found" and answered with 404,
            // not only UsernameNotFoundException.
            userGroupService.findUser(entityKey);
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).build();
        }
        try {
            userGroupService.deleteUser(entityKey);
            return Response.status(HttpStatus.SC_OK)
                    .entity("The user: '" + entityKey + "' has been removed successfully.").build();
        } catch (AccessClientHttpException e) {
            if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                return Response.status(HttpStatus.SC_FORBIDDEN).entity(extractMessage(e)).build();
            } else {
                throw e;
            }
        }
    }

    /**
     * PUT-style handler: creates the entity or fully replaces it. Users, groups and permission
     * targets are all accepted. The input stream and parser are opened before the type is checked,
     * and try-with-resources closes both even when a branch returns from inside the block.
     */
    public Response createOrReplaceSecurityEntity(String entityType, String entityKey, HttpServletRequest request)
            throws IOException {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        try (ServletInputStream inputStream = request.getInputStream();
             JsonParser jsonParser = JacksonFactory.createJsonParser(inputStream)) {
            if (USERS.equals(entityType)) {
                return createOrReplaceUser(entityKey, jsonParser);
            } else if (GROUPS.equals(entityType)) {
                return createOrReplaceGroup(entityKey, jsonParser);
            } else if (PERMISSIONS.equals(entityType)) {
                return createOrReplacePermissionTarget(entityKey, jsonParser);
            }
        }
        return Response.status(HttpStatus.SC_BAD_REQUEST).build();
    }

    /**
     * Partial update, supported only for users and groups. Permission targets and unknown types
     * fall through to 400 once the stream and parser have been closed.
     */
    public Response updateSecurityEntity(@Nonnull String entityType, @Nonnull String entityKey,
                                         @Nonnull HttpServletRequest request) throws IOException {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        try (ServletInputStream inputStream = request.getInputStream();
             JsonParser jsonParser = JacksonFactory.createJsonParser(inputStream)) {
            if (USERS.equals(entityType)) {
                return updateUser(entityKey, jsonParser);
            } else if (GROUPS.equals(entityType)) {
                return updateGroup(entityKey, jsonParser);
            }
        }
        return Response.status(HttpStatus.SC_BAD_REQUEST).build();
    }

    /**
     * Creates the user or replaces it completely from the request body, and answers 201 in both
     * cases. Validation failures return early with 400 or 409 before anything is persisted.
     */
    private Response createOrReplaceUser(String userName, JsonParser jsonParser)
            throws IOException {
        UserConfigurationImpl userConfiguration = jsonParser.readValueAs(UserConfigurationImpl.class);
        // The body may leave the name out or blank. Only a non-blank name that differs from the
        // path key causes 409.
        if (StringUtils.isNotBlank(userConfiguration.getName()) && !userName.equals(userConfiguration.getName())) {
            return Response.status(HttpStatus.SC_CONFLICT).entity(
                    "The username that was provided in the request path does not match the username in " +
                            "the provided user configuration object.").build();
        }

        // Optional.or runs the email XSS check only when the username passes NameValidator, so at
        // most the first error is reported. For example, an invalid name and a bad email together
        // yield only the name error.
        Optional<String> possibleError = NameValidator.validate(userName).or(
                () -> XSSValidator.validate("Email", userConfiguration.getEmail()));
        if (possibleError.isPresent()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(possibleError.get()).build();
        }

        // A blank email is refused even when it passed the XSS validator.
        if (StringUtils.isBlank(userConfiguration.getEmail())) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Please provide a valid user email.").build();
        }
        // A password is required unless the internal password is disabled AND the user is not an
        // admin. Setting internalPasswordDisabled on an admin therefore still requires a password,
        // and the later branches treat that admin as having a normal password.
        if (!(userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin()) &&
                StringUtils.isBlank(userConfiguration.getPassword())) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Please provide a valid user password.").build();
        }
        // These two rules apply to the explicit admin flag. The same rules are checked again below
        // for admin rights that come from group membership.
        if (userConfiguration.isAdmin() && !userConfiguration.isProfileUpdatable()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Admin users cannot have a non-updatable profile.").build();
        }
        if (userConfiguration.isAdmin() && userConfiguration.isdisableUIAccess()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Admin users cannot have a disabled UI view property.").build();
        }
        UserInfoBuilder userInfoBuilder = new UserInfoBuilder(userName)
                .admin(userConfiguration.isAdmin())
                .email(userConfiguration.getEmail())
                .updatableProfile(userConfiguration.isProfileUpdatable())
                .policyManager(userConfiguration.isPolicyManager())
                .watchManager(userConfiguration.isWatchManager())
                .reportsManager(userConfiguration.isReportsManager());
        // A user with the password disabled is stored with an empty SaltedPassword and the
        // passwordDisabled flag set, so no usable password exists for it.
        if (userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin()) {
            if (userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin()) {
                userInfoBuilder.password(new SaltedPassword("", null));
                userInfoBuilder.passwordDisabled(true);
            }
        } else {
            // Only the result of securityService.generateSaltedPassword is put into the builder,
            // never the plaintext from the request.
            String password = userConfiguration.getPassword();
            if (password != null) {
                userInfoBuilder.password(securityService.generateSaltedPassword(password));
                userInfoBuilder.passwordDisabled(false);
            }
        }

        // if the user has any group associations
        Set<UserGroupInfo> groupsToSet = Sets.newHashSet();
        // Every requested group must exist. The first unknown name aborts the request with 400 and
        // nothing is persisted. groupAdmin records whether any requested group grants admin
        // privileges.
        Set<String> groupNames = userConfiguration.getGroups();
        boolean groupAdmin = false;
        if (groupNames != null) {
            for (String groupName : groupNames) {
                GroupInfo group = userGroupService.findGroup(groupName);
                if (group != null) {
                    groupsToSet.add(new UserGroupImpl(groupName, group.getRealm()));
                    if (group.isAdminPrivileges()) {
                        groupAdmin = true;
                    }
                } else {
                    return groupNotFoundResponse(groupName);
                }
            }
        }
        // get more groups the new user is automatically associated with
        List<GroupInfo> allAutoJoinGroups = userGroupService.getNewUserDefaultGroups();
        // Default groups for new users are added whether the user is being created or replaced.
        // Any of them that grants admin privileges also sets groupAdmin, and so brings in the
        // admin-only rules below.
        for (GroupInfo groupInfo : allAutoJoinGroups) {
            groupsToSet.add(new UserGroupImpl(groupInfo.getGroupName(), groupInfo.getRealm()));
            if (groupInfo.isAdminPrivileges()) {
                groupAdmin = true;
            }
        }
        // The literal "anonymous" username may not gain admin rights through group membership,
        // whether from a requested group or a default group.
        if (groupAdmin && userName.equals("anonymous")) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Can't add anonymous user to an admin group.")
                    .build();
        }
        // These repeat the explicit-admin rules for users who are admins only through a group.
        if (groupAdmin && !userConfiguration.isProfileUpdatable()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Admin users cannot have a non-updatable profile.").build();
        }
        if (groupAdmin && userConfiguration.isdisableUIAccess()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Admin users cannot have a disabled UI view property.").build();
        }
        userInfoBuilder.groups(groupsToSet);
        MutableUserInfo user = userInfoBuilder.build();

        // Replace or create is decided by the lookup: if it throws UsernameNotFoundException, the
        // user is created. On replace, the second argument is true only when the new user's
        // authorization context differs from the stored one.
        try {
            UserInfo origUser = userGroupService.findUser(userName);
            userGroupService.updateUser(user, !user.hasSameAuthorizationContext(origUser));
        } catch (UsernameNotFoundException unfe) {
            userGroupService.createUser(user);
        }
        // The UI-access property is written after the user is saved. It runs on both the create
        // and replace paths, so the user exists by the time its property is set.
        updateOrCreateDisabledUiProperty(userConfiguration, user);
        return Response.status(HttpStatus.SC_CREATED).build();
    }

    /**
     * Keeps the "blockUiView" user property in line with the disableUIAccess flag. If the flag is
     * set, the property is updated to "true" when it exists and added when it does not. If the
     * flag is clear, the property is deleted.
     */
    private void updateOrCreateDisabledUiProperty(UserConfigurationImpl userConfiguration, MutableUserInfo user) {
        if (userConfiguration.isdisableUIAccess()) {
            if (userGroupService.getUserProperty(user.getUsername(), "blockUiView") != null) {
                userGroupService.updateUserProperty(user.getUsername(), "blockUiView", "true");
            } else {
                userGroupService.addUserProperty(user.getUsername(), "blockUiView", "true");
            }
        } else {
            userGroupService.deleteUserProperty(user.getUsername(), "blockUiView");
        }
    }

    /**
     * Gives 400 rather than 404 because the missing group was named inside the request body, not
     * in the path.
     */
    private Response groupNotFoundResponse(String groupName) {
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Unable to find group by name '" + groupName + "'.").build();
    }

    /**
     * Creates the group or replaces it from the request body and answers 201. The group is built
     * entirely from the body, unlike updateGroup, which copies only the supplied or changed values
     * onto the stored group.
     */
    private Response createOrReplaceGroup(String entityKey, JsonParser jsonParser)
            throws IOException {
        GroupConfigurationImpl groupConfig = jsonParser.readValueAs(GroupConfigurationImpl.class);
        if (StringUtils.isNotBlank(groupConfig.getName()) && !entityKey.equals(groupConfig.getName())) {
            return Response.status(HttpStatus.SC_CONFLICT).entity(
                    "The group name that was provided in the request path does not match the group name in the " +
                            "provided group configuration object.").build();
        }
        // A group that both grants admin privileges and auto-joins new users is refused. This
        // keeps new accounts from becoming admins automatically.
        if (groupConfig.isAdminPrivileges() && groupConfig.isAutoJoin()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(
                    "For security reasons, automatically joining new users to a group that is granted with " +
                            "Admin privileges is not supported.").build();
        }

        // The name is validated only after the conflict and admin checks, so a mismatched name
        // gives 409 even if it is also invalid.
        Optional<String> possibleError = NameValidator.validate(entityKey);
        if (possibleError.isPresent()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(possibleError.get()).build();
        }
        MutableGroupInfo group = new GroupImpl(entityKey,
                groupConfig.getDescription(), groupConfig.isAutoJoin(), groupConfig.isAdminPrivileges());

        group.setWatchManager(groupConfig.isWatchManager());
        group.setPolicyManager(groupConfig.isPolicyManager());
        group.setReportsManager(groupConfig.isReportsManager());
        group.setRealm(groupConfig.getRealm());
        group.setRealmAttributes(groupConfig.getRealmAttributes());
        // Whether to update or create depends on whether a group with this name already exists.
        GroupInfo foundGroup = userGroupService.findGroup(entityKey);
        try {
            if (foundGroup != null) {
                userGroupService.updateGroup(group);
            } else {
                userGroupService.createGroup(group);
            }
        } catch (AccessClientHttpException e) {
            log.error("Error during creating or replacing the group " + group.getGroupName());
            log.debug("Error during creating or replacing the group " + group.getGroupName(), e);
            return Response.status(e.getStatusCode())
                    .entity(String.format("Failed to process request for group %s. %s",
                            group.getGroupName(), e.getExceptionMessage()))
                    .build();
        } catch (Exception e) {
            log.error("Error during creating or replacing the group " + group.getGroupName());
            log.debug("Error during creating or replacing the group " + group.getGroupName(), e);
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity(String.format("Failed to process request for group %s.", group.getGroupName())).build();
        }
        return Response.status(HttpStatus.SC_CREATED).build();
    }

    /**
     * Creates or replaces the repository ACL named entityKey. The order of steps is: match the
     * name, validate, check the repositories, check the principals, then build the ACL and store
     * it, answering 201.
     */
    private Response createOrReplacePermissionTarget(String entityKey, JsonParser jsonParser)
            throws IOException {
        PermissionTargetConfigurationImpl
                permissionTargetConfig = jsonParser.readValueAs(PermissionTargetConfigurationImpl.class);
        if (StringUtils.isNotBlank(permissionTargetConfig.getName()) && !entityKey.equals(
                permissionTargetConfig.getName())) {
            return Response.status(HttpStatus.SC_CONFLICT)
                    .entity("The permission target name that was provided in the request path does not match " +
                            "the permission name in the provided permission configuration object.")
                    .build();
        }
        // The permission target name is checked only by XSSValidator, not by the NameValidator
        // used for users and groups.
        Optional<String> possibleError = XSSValidator.validate("Name", entityKey);
        if (possibleError.isPresent()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(possibleError.get()).build();
        }

        // A null repositories list is refused outright. A non-null list still goes through the
        // existence check below, which reports the first repository key that cannot be found.
        if (permissionTargetConfig.getRepositories() == null) {
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Permission target request missing repositories.").build();
        }
        String missingRepo = RestSecurityHelperCommon
                .getFirstNonExistingRepoFromList(permissionTargetConfig.getRepositories(), configService, aclService);
        if (StringUtils.isNotBlank(missingRepo)) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Permission target contains a reference to a " +
                    "non-existing repository '" + missingRepo + "'.").build();

        }
        // The existing ACL, or null, is looked up once. It is used both by the principal check and
        // by the update-or-create choice below.
        RepoAcl existingRepoAcl = aclService.getRepoAcl(entityKey);

        // The principal check runs before any ACL object is built or stored, so any exception it
        // throws leaves stored permissions unchanged.
        RestSecurityHelperCommon.checkForNonExistingPrinciples(userGroupService,
                permissionTargetConfig.getPrincipals(),
                new PermissionTargetAcls(entityKey, existingRepoAcl, null, null));


        RestSecurityHelperCommon.checkForNonExistingPrinciples(userGroupService,
                permissionTargetConfig.getPrincipals(),
                new PermissionTargetAcls(entityKey, existingRepoAcl, null, null));

        // A replacement starts from the factory's copyRepoAcl of the existing ACL, so any fields
        // not set below come from the stored ACL. The acting admin is recorded as updatedBy in
        // both cases.
        MutableRepoAclImpl acl;
        if (existingRepoAcl != null) {
            acl = (MutableRepoAclImpl) InfoFactoryHolder.get().copyRepoAcl(existingRepoAcl);
        } else {
            acl = new MutableRepoAclImpl();
        }
        acl.setUpdatedBy(authorizationService.currentUsername());

        // permission target details
        RepoPermissionTargetImpl permissionTarget = new RepoPermissionTargetImpl(entityKey);
        // The target's repositories and its include and exclude patterns are all taken from the
        // request. Null patterns are passed through as given.
        permissionTarget.setRepoKeys(permissionTargetConfig.getRepositories());
        permissionTarget.setIncludesPattern(permissionTargetConfig.getIncludesPattern());
        permissionTarget.setExcludesPattern(permissionTargetConfig.getExcludesPattern());
        acl.setPermissionTarget(permissionTarget);

        PrincipalConfiguration principals = permissionTargetConfig.getPrincipals();
        // The entries are rebuilt wholesale from the request's principals, using backend naming,
        // rather than merged with the previous entries.
        acl.setAces(RestSecurityHelperCommon.getAcesForAcl(principals, PermissionTargetNaming.NAMING_BACKEND));
        // Whether to update or create follows the lookup done before validation, not a fresh
        // lookup.
        if (existingRepoAcl != null) {
            aclService.updateAcl(acl);
        } else {
            aclService.createAcl(acl);
        }
        return Response.status(HttpStatus.SC_CREATED).build();
    }


    /**
     * Updates an existing user with the given settings (passed in as a json inputStream).
     * This does not create a user. If the user does not exist, will return http response 404 (not found)
     * Expect some of the fields to be missing (if they were not changed)
     */
    private Response updateUser(String userName, JsonParser jsonParser) throws IOException {
        // The explicit 409 path check here matches the one in createOrReplaceUser. From here on, a
        // null email, password or group set means "leave unchanged".
        UserConfigurationImpl userConfig = jsonParser.readValueAs(UserConfigurationImpl.class);
        if (StringUtils.isNotBlank(userConfig.getName()) && !userName.equals(userConfig.getName())) {
            return Response.status(HttpStatus.SC_CONFLICT).entity(
                    "The userName that was provided in the request path does not match the userName in the " +
                            "provided user configuration object.").build();
        }
        // Verify admin user is updatable and not with disabled ui
        if (userConfig.isEffectiveAdmin()) {
            if (!userConfig.isProfileUpdatable()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("Admin users cannot have a non-updatable profile.").build();
            }
            if (userConfig.isdisableUIAccess()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("Admin users cannot have a disabled UI view property.").build();
            }
        }

        try {
            // activateListeners becomes true only when the admin flag changes, the password is
            // disabled, or the group set is replaced. It is passed to updateUser to say whether
            // the authorization-related changes need listeners.
            boolean activateListeners = false;
            MutableUserInfo existingUser = (MutableUserInfo) userGroupService.findUser(userName);
            String email = userConfig.getEmail();
            if (email != null) {
                existingUser.setEmail(email);
            }
            String password = userConfig.getPassword();
            // Setting a new password also clears passwordDisabled. The step at 561 runs later and
            // can undo this.
            if (password != null) {
                SaltedPassword passwordHex = securityService.generateSaltedPassword(password);
                existingUser.setPassword(passwordHex);
                existingUser.setPasswordDisabled(false);
            }
            // Each flag is written only when it differs from the stored user. Only a change of the
            // admin flag also sets activateListeners.
            if (userConfig.isAdmin() != existingUser.isAdmin()) {
                existingUser.setAdmin(userConfig.isAdmin());
                activateListeners = true;
            }
            if (userConfig.isPolicyManager() != existingUser.isPolicyManager()) {
                existingUser.setPolicyManager(userConfig.isPolicyManager());
            }
            if (userConfig.isWatchManager() != existingUser.isWatchManager()) {
                existingUser.setWatchManager(userConfig.isWatchManager());
            }
            if (userConfig.isReportsManager() != existingUser.isReportsManager()) {
                existingUser.setReportsManager(userConfig.isReportsManager());
            }
            if (userConfig.isProfileUpdatable() != existingUser.isUpdatableProfile()) {
                existingUser.setUpdatableProfile(userConfig.isProfileUpdatable());
            }
            // This runs after the password step. For example, a request with both a password and
            // internalPasswordDisabled for a non-admin ends with an empty, disabled password.
            if (userConfig.isInternalPasswordDisabled() && !userConfig.isAdmin()) {
                existingUser.setPassword(new SaltedPassword("", null));
                existingUser.setPasswordDisabled(true);
                activateListeners = true;
            }
            // groupAdmin is recomputed from the requested groups alone, starting from false. A
            // non-null set replaces all memberships, so an empty set removes the user from every
            // group. An unknown group name gives 400.
            Set<String> groupNames = userConfig.getGroups();
            userConfig.setGroupAdmin(false);
            if (groupNames != null) {
                Set<UserGroupInfo> groupsToSet = Sets.newHashSet();
                for (String groupName : groupNames) {
                    GroupInfo group = userGroupService.findGroup(groupName);
                    if (group != null) {
                        if (group.isAdminPrivileges()) {
                            userConfig.setGroupAdmin(true);
                        }
                        groupsToSet.add(new UserGroupImpl(groupName, group.getRealm()));
                    } else {
                        return groupNotFoundResponse(groupName);
                    }
                }
                existingUser.setGroups(groupsToSet);
                activateListeners = true;
            }
            // A user cannot be a non-admin while belonging to an admin group. Returning here,
            // before updateUser, means none of the changes above are persisted.
            if (userConfig.isGroupAdmin() && !userConfig.isAdmin()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity("The user is associated with one or more " +
                        "groups with admin privileges. To disable the admin privileges, remove the user from all " +
                        "relevant groups.").build();
            }

            // The user is saved first and the UI-access property is synchronized afterwards, as in
            // createOrReplaceUser.
            userGroupService.updateUser(existingUser, activateListeners);
            updateOrCreateDisabledUiProperty(userConfig, existingUser);
            return Response.ok().build();
        } catch (UsernameNotFoundException unfe) {
            return Response.status(HttpStatus.SC_NOT_FOUND).build();
        }
    }

    /**
     * Updates an existing group with the given settings (passed in as a json inputStream).
     * This does not create a group. If the group does not exist, will return http response 404 (not found)
     */
    private Response updateGroup(String entityKey, JsonParser jsonParser) throws IOException {
        // After the name and admin/auto-join checks, a missing group gives 404. A null description
        // or realm keeps the stored value, while the auto-join and manager flags are applied when
        // they differ.
        GroupConfigurationImpl groupConfig = jsonParser.readValueAs(GroupConfigurationImpl.class);
        if (StringUtils.isNotBlank(groupConfig.getName()) && !entityKey.equals(groupConfig.getName())) {
            return Response.status(HttpStatus.SC_CONFLICT).entity(
                    "The group name that was provided in the request path does not match the group name in the " +
                            "provided group configuration object.").build();
        }
        if (groupConfig.isAdminPrivileges() && groupConfig.isAutoJoin()) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity(
                    "For security reasons, automatically joining new users to a group that is granted with " +
                            "Admin privileges is not supported.").build();
        }
        MutableGroupInfo existingGroup = (MutableGroupInfo) userGroupService.findGroup(entityKey);

        if (existingGroup == null) {
            return Response.status(HttpStatus.SC_NOT_FOUND).build();
        }
        String description = groupConfig.getDescription();
        if (description != null && !description.equals(existingGroup.getDescription())) {
            existingGroup.setDescription(description);
        }
        String realm = groupConfig.getRealm();
        if (realm != null && !realm.equals(existingGroup.getRealm())) {
            existingGroup.setRealm(realm);
        }
        if (groupConfig.isAutoJoin() != existingGroup.isNewUserDefault()) {
            existingGroup.setNewUserDefault(groupConfig.isAutoJoin());
        }

        if (groupConfig.isPolicyManager() != existingGroup.isPolicyManager()) {
            existingGroup.setPolicyManager(groupConfig.isPolicyManager());
        }
        if (groupConfig.isWatchManager() != existingGroup.isWatchManager()) {
            existingGroup.setWatchManager(groupConfig.isWatchManager());
        }
        if (groupConfig.isReportsManager() != existingGroup.isReportsManager()) {
            existingGroup.setReportsManager(groupConfig.isReportsManager());
        }
        // The admin privilege flag is always overwritten from the request, even when it has not
        // changed.
        existingGroup.setAdminPrivileges(groupConfig.isAdminPrivileges());

        // The group is persisted before the user names are checked. If the lowercase check throws
        // afterwards, the group edits are already saved and the users are not added.
        userGroupService.updateGroup(existingGroup);
        List<String> userNames = groupConfig.getUserNames();
        if (userNames != null) {
            // The lowercase check runs only when the validateLowercaseUsernameOnGroupAssociation
            // setting is on. Otherwise names are passed to addUsersToGroup as given.
            if (ConstantValues.validateLowercaseUsernameOnGroupAssociation.getBoolean()) {
                verifyAllUserNamesAreLowerCased(userNames);
            }
            userGroupService.addUsersToGroup(existingGroup.getGroupName(), userNames);
        }
        return Response.ok().build();
    }

    /**
     * Verify all user names are lower-cased, if some is not - throw exception
     *
     * @param userNames - List of user names to verify
     */
    private void verifyAllUserNamesAreLowerCased(List<String> userNames) {
        // Stops at the first name that changes when lower-cased, using the default locale. For
        // example, ["alice", "Bob"] fails on "Bob" because it differs from "bob".
        Optional<String> user = userNames.stream()
                .filter(userName -> !StringUtils.equals(userName, userName.toLowerCase())).findFirst();
        if (user.isPresent()) {
            throw new BadRequestException("Only lowercase usernames are allowed");
        }
    }

    /**
     * Returns the first message in the exception's error model. An empty string is returned when
     * there is no model or its error list is empty, so the 403 body is never null.
     */
    private String extractMessage(AccessClientHttpException e) {
        ErrorsModel errorsModel = e.getErrorsModel();
        if (errorsModel != null) {
            List<MessageModel> errors = errorsModel.getErrors();
            if (!errors.isEmpty()) {
                return errors.get(0).getMessage();
            }
        }
        return "";
    }
}
