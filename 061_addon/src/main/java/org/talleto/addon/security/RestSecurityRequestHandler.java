/*
 * Serves admin-only REST operations on three kinds of security entity: users, groups and
 * permission targets, chosen by the entityType string "users", "groups" or "permissions". Any
 * other value gets a 400 response. Each public method first checks that the caller is an admin and
 * throws AuthorizationRestException if not, then dispatches on the type. Write operations parse
 * the request body as JSON into a configuration object and validate it against the path key and
 * the stored entities. They then build a domain object and update or create it, depending on
 * whether it already exists.
 */
package org.talleto.addon.security;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.rest.AuthorizationRestException;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.security.AclService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.model.xstream.security.AceImpl;
import org.talleto.model.xstream.security.AclImpl;
import org.talleto.model.xstream.security.GroupImpl;
import org.talleto.model.xstream.security.PermissionTargetImpl;
import org.talleto.model.xstream.security.UserGroupImpl;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.security.AceInfo;
import org.talleto.security.AclInfo;
import org.talleto.security.GroupConfigurationImpl;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.PermissionTargetConfigurationImpl;
import org.talleto.security.PermissionTargetInfo;
import org.talleto.security.PrincipalConfigurationImpl;
import org.talleto.security.SaltedPassword;
import org.talleto.security.SecurityEntityListItem;
import org.talleto.security.UserConfigurationImpl;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.codehaus.jackson.JsonParser;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The five service fields are assigned only in the constructor, so every call on an instance works
 * through the same services and nothing else is kept between requests.
 */
public class RestSecurityRequestHandler {

    /**
     * These constants are compared to entityType with equals, so matching is case-sensitive and a
     * null entityType falls through to the 400 branch.
     */
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String PERMISSIONS = "permissions";

    private AclService aclService;
    private AuthorizationService authorizationService;
    private UserGroupService userGroupService;
    private CentralConfigService centralConfig;
    private SecurityService securityService;

    /**
     * Resolves every service from the context returned by ContextHelper.get() when the handler is
     * built, so that context must already be available. The beanForType results are cast to the
     * requested interfaces.
     */
    public RestSecurityRequestHandler() {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        aclService = (AclService) artifactoryContext.beanForType(AclService.class);
        centralConfig = artifactoryContext.getCentralConfig();
        authorizationService = artifactoryContext.getAuthorizationService();
        userGroupService = (UserGroupService) artifactoryContext.beanForType(UserGroupService.class);
        securityService = (SecurityService) artifactoryContext.beanForType(SecurityService.class);
    }

    /**
     * Lists every entity of one type as a name plus a URI built from the request, which points at
     * the single-entity lookup for that name. Items are gathered in a HashSet, so their order in
     * the response is not defined.
     */
    public Response getSecurityEntities(HttpServletRequest request, String entityType) throws
            UnsupportedEncodingException {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            List<UserInfo> allUsers = userGroupService.getAllUsers(true);
            Set<SecurityEntityListItem> toReturn = Sets.newHashSet();
            for (UserInfo user : allUsers) {
                String username = user.getUsername();
                toReturn.add(new SecurityEntityListItem(username,
                        RestUtils.buildSecurityInfoUri(request, entityType, username)));
            }
            // The set of list items is passed as the response entity, and the JAX-RS provider in
            // use serializes it.
            return Response.status(Response.Status.OK).entity(toReturn).build();
        } else if (GROUPS.equals(entityType)) {
            List<GroupInfo> allGroups = userGroupService.getAllGroups(true);
            Set<SecurityEntityListItem> toReturn = Sets.newHashSet();
            for (GroupInfo group : allGroups) {
                String groupName = group.getGroupName();
                toReturn.add(new SecurityEntityListItem(groupName,
                        RestUtils.buildSecurityInfoUri(request, entityType, groupName)));
            }
            return Response.status(Response.Status.OK).entity(toReturn).build();
        } else if (PERMISSIONS.equals(entityType)) {
            // Permission targets are reached through their ACLs: each ACL carries one permission
            // target, and that target's name becomes the list item.
            Set<SecurityEntityListItem> toReturn = Sets.newHashSet();
            for (AclInfo aclInfo : aclService.getAllAcls()) {
                PermissionTargetInfo permissionTarget = aclInfo.getPermissionTarget();
                String permissionsTargetName = permissionTarget.getName();
                toReturn.add(new SecurityEntityListItem(permissionsTargetName,
                        RestUtils.buildSecurityInfoUri(request, entityType, permissionsTargetName)));
            }
            return Response.status(Response.Status.OK).entity(toReturn).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Returns the full configuration of one entity. A missing user shows up as
     * UsernameNotFoundException, while a missing group or ACL comes back as null; all three become
     * 404.
     */
    public Response getSecurityEntity(String entityType, String entityKey) {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            try {
                List<String> properties = new ArrayList<>();
                // Select also property blockUiView
                properties.add("blockUiView");
                // Asking for blockUiView along with the user loads the same property that
                // updateOrCreateDisabledUiProperty writes, so the returned configuration can
                // include it.
                UserInfo user = userGroupService.findUser(entityKey, properties);
                return Response.status(Response.Status.OK).entity(SecurityModelPopulator.getUserConfiguration(user)).build();
            } catch (UsernameNotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } else if (GROUPS.equals(entityType)) {
            GroupInfo group = userGroupService.findGroup(entityKey);
            if (group == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.status(Response.Status.OK).entity(SecurityModelPopulator.getGroupConfiguration(group)).build();
        } else if (PERMISSIONS.equals(entityType)) {
            // The ACL is looked up through a PermissionTargetImpl built from the name alone.
            AclInfo acl = aclService.getAcl(new PermissionTargetImpl(entityKey));
            if (acl == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The ACL is copied into an AclImpl, and the cached repository keys in that copy are
            // converted to remote keys. The converted result is what gets serialized.
            AclImpl toModifyAcl = new AclImpl(acl);
            AclInfo convertedAcl = aclService.convertNewAclCachedRepoKeysToRemote(toModifyAcl);
            return Response.status(Response.Status.OK).
                    entity(SecurityModelPopulator.getPermissionTargetConfiguration(convertedAcl)).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Deletes one entity after confirming it exists, and answers 404 if it does not. On success
     * the body is a plain text message naming the key.
     */
    public Response deleteSecurityEntity(String entityType, String entityKey) {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        if (USERS.equals(entityType)) {
            try {
                // Any exception from this lookup, not only a missing user, is answered with 404,
                // and nothing is deleted.
                userGroupService.findUser(entityKey);
            } catch (Exception e) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            userGroupService.deleteUser(entityKey);
            return Response.status(Response.Status.OK).entity("User '" + entityKey + "' has been removed successfully.").build();
        } else if (GROUPS.equals(entityType)) {
            if (userGroupService.findGroup(entityKey) == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            GroupInfo group = userGroupService.findGroup(entityKey);
            // Deleting an admin group is refused with 400 when no admin would remain. Example:
            // with admin groups [admins, ops], deleting ops leaves [admins], so the delete goes
            // ahead. With only [ops] and adminUserExists false, the list becomes empty and the
            // request is rejected.
            if (group != null && group.isAdminPrivileges()) {
                List<String> adminGroupNames = userGroupService.getAllAdminGroupsNames();
                // Removing the key from the list stands for the state after deletion; this needs
                // the list returned by the service to be modifiable.
                adminGroupNames.remove(entityKey);
                boolean adminUserExists = userGroupService.adminUserExists();
                if (!adminUserExists && adminGroupNames.size() == 0) {
                    return Response.status(Response.Status.BAD_REQUEST).
                            entity("Cannot delete group '" + entityKey + "'. There must be at least one user " +
                            "configured with admin privileges.").build();
                }
            }
            userGroupService.deleteGroup(entityKey);
            return Response.status(Response.Status.OK).entity("Group '" + entityKey + "' has been removed successfully.").build();
        } else if (PERMISSIONS.equals(entityType)) {
            // Existence is checked by name before the PermissionTargetImpl is built and passed to
            // deleteAcl.
            if (!aclService.permissionTargetExists(entityKey)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            aclService.deleteAcl(new PermissionTargetImpl(entityKey));
            return Response.status(Response.Status.OK).entity("Successfully deleted permission Target '" + entityKey + "'").build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Opens the request body, wraps it in a Jackson parser and passes the parser to the creator
     * for the entity type. The finally block closes the stream on every path, including the 400
     * branch where the body is never read and any exception thrown while parsing.
     */
    public Response createOrReplaceSecurityEntity(String entityType,
                                                  String entityKey, HttpServletRequest request) throws IOException {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        // The stream is declared outside the try so the finally block can reach it; closeQuietly
        // accepts the null left behind if getInputStream throws.
        ServletInputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            JsonParser jsonParser = JacksonFactory.createJsonParser(inputStream);
            if (USERS.equals(entityType)) {
                return createOrReplaceUser(entityKey, jsonParser);
            } else if (GROUPS.equals(entityType)) {
                return createOrReplaceGroup(entityKey, jsonParser);
            } else if (PERMISSIONS.equals(entityType)) {
                return createOrReplacePermissionTarget(entityKey, jsonParser);
            } else {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Partial update that supports only users and groups, so permissions and unknown types get
     * 400. Unlike createOrReplaceSecurityEntity, an entity that doesn't exist gets 404 instead of
     * being created.
     */
    public Response updateSecurityEntity(@Nonnull String entityType, @Nonnull String entityKey,
            @Nonnull HttpServletRequest request) throws IOException {
        if (!authorizationService.isAdmin()) {
            throw new AuthorizationRestException();
        }
        ServletInputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            JsonParser jsonParser = JacksonFactory.createJsonParser(inputStream);
            if (USERS.equals(entityType)) {
                return updateUser(entityKey, jsonParser);
            } else if (GROUPS.equals(entityType)) {
                return updateGroup(entityKey, jsonParser);
            }
            return Response.status(Response.Status.BAD_REQUEST).build();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Builds a complete user from the body and stores it, replacing the stored fields. Checks run
     * in order, and the first one that fails decides the response before anything is written.
     */
    private Response createOrReplaceUser(String userName, JsonParser jsonParser) throws IOException {
        // Jackson maps the whole body onto UserConfigurationImpl. Malformed JSON surfaces as an
        // IOException thrown out of the handler, not as a 400 response.
        UserConfigurationImpl userConfiguration = jsonParser.readValueAs(UserConfigurationImpl.class);
        // A blank name in the body is allowed, and the path name is used. Only a non-blank name
        // that differs from the path gives 409.
        if (StringUtils.isNotBlank(userConfiguration.getName()) && !userName.equals(userConfiguration.getName())) {
            return Response.status(Response.Status.CONFLICT).entity("The username that was provided in the request " +
                    "path does not match the username in the provided user configuration object.").build();
        }
        if (StringUtils.isBlank(userConfiguration.getEmail())) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Please provide a valid user email.").build();
        }
        // A password is required unless the internal password is disabled for a non-admin.
        // Example: internalPasswordDisabled=true and admin=false give !(true && true) = false, so
        // no password is needed. With admin=true the condition becomes true, and a blank password
        // is rejected.
        if ((!(userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin()))
                && (StringUtils.isBlank(userConfiguration.getPassword()))) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Please provide a valid user password.").build();
        }
        // Admin status here comes from the admin flag in the body. The same profile and UI rules
        // are applied again below to users who are admins through group membership.
        if (userConfiguration.isAdmin() && !userConfiguration.isProfileUpdatable()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Admin users cannot have a non-updatable profile.")
                    .build();
        }
        if (userConfiguration.isAdmin() && userConfiguration.isdisableUIAccess()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Admin users cannot have a disabled UI view property.").build();
        }
        UserInfoBuilder userInfoBuilder = new UserInfoBuilder(userName).admin(userConfiguration.isAdmin())
                .email(userConfiguration.getEmail()).updatableProfile(userConfiguration.isProfileUpdatable());
        // Uses the same condition as the password check above, so a salted password is generated
        // only when a password is required. For a non-admin with the internal password disabled,
        // no password is given to the builder.
        if (!(userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin())) {
            String password = userConfiguration.getPassword();
            if (password != null) {
                userInfoBuilder.password(securityService.generateSaltedPassword(password));
            }
        }
        // Every named group must already exist, and the first missing one stops the request with
        // 400 before anything is stored. Each membership carries the group's realm. Membership in
        // any admin-privileged group sets groupAdmin, which the next three checks use.
        Set<UserGroupInfo> groupsToSet = Sets.newHashSet();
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
        // The name is compared with the literal anonymous, case-sensitively.
        if (groupAdmin && userName.equals("anonymous")) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Can't add anonymous user to an admin group.").build();
        }

        if (groupAdmin && !userConfiguration.isProfileUpdatable()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Admin users cannot have a non-updatable profile.")
                    .build();
        }

        if (groupAdmin && userConfiguration.isdisableUIAccess()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Admin users cannot have a disabled UI view property.")
                    .build();
        }
        userInfoBuilder.groups(groupsToSet);
        MutableUserInfo user = userInfoBuilder.build();
        // Whether the user is updated or created depends on whether findUser throws
        // UsernameNotFoundException. For an existing user, updateUser gets true as its second
        // argument only when hasSameAuthorizationContext reports that the new user differs from
        // the stored one.
        try {
            UserInfo origUser = userGroupService.findUser(userName);
            this.userGroupService.updateUser(user, !user.hasSameAuthorizationContext(origUser));
        } catch (UsernameNotFoundException e) {
            this.userGroupService.createUser(user);
        }

        // Runs after the user has been saved, so the property is written for a user that already
        // exists in the store.
        updateOrCreateDisabledUiProperty(userConfiguration, user);

        // 201 is returned whether a user was created or an existing one was replaced.
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Create or update the blockUiView property if disableUIAccess is true and delete it otherwise
     *
     * @param userConfiguration Information about user
     * @param user              Mutable information about user
     */
    private void updateOrCreateDisabledUiProperty(UserConfigurationImpl userConfiguration, MutableUserInfo user) {

        // Create or update property flag if present
        if (userConfiguration.isdisableUIAccess()) {
            // Whether to update or add depends on whether getUserProperty returns null, so an
            // existing property is overwritten with true rather than added a second time.
            if (userGroupService.getUserProperty(user.getUsername(), "blockUiView") != null) {
                this.userGroupService.updateUserProperty(user.getUsername(), "blockUiView", "true");
            } else {
                this.userGroupService.addUserProperty(user.getUsername(), "blockUiView", "true");
            }
        } else {
            // Delete property flag if not present
            userGroupService.deleteUserProperty(user.getUsername(), "blockUiView");
        }
    }

    /**
     * Used by both createOrReplaceUser and updateUser. An unknown group named in the body gets
     * 400, not 404, because the entity addressed by the path is the user.
     */
    private Response groupNotFoundResponse(String groupName) {
        return Response.status(Response.Status.BAD_REQUEST).
                entity("Unable to find group by name '" + groupName + "'.").build();
    }

    /**
     * Replaces a group with one built wholly from the body: description, auto-join, admin flag,
     * realm and realm attributes all come from the request, not from the stored group.
     */
    private Response createOrReplaceGroup(String entityKey, JsonParser jsonParser) throws IOException {
        GroupConfigurationImpl groupConfiguration = jsonParser.readValueAs(GroupConfigurationImpl.class);
        if (StringUtils.isNotBlank(groupConfiguration.getName()) && !entityKey.equals(groupConfiguration.getName())) {
            return Response.status(Response.Status.CONFLICT).
                    entity("The group name that was provided in the request path does not match the group name " +
                            "in the provided group configuration object.").build();
        }
        // An admin-privileged group may not be auto-joined. This check runs before any lookup, so
        // such a request never reaches the store.
        if (groupConfiguration.isAdminPrivileges() && groupConfiguration.isAutoJoin()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("For security reasons, " +
                    "automatically joining new users to a group that is granted with Admin privileges is not " +
                    "supported.").build();
        }
        MutableGroupInfo group = new GroupImpl(entityKey, groupConfiguration.getDescription(),
                groupConfiguration.isAutoJoin(), groupConfiguration.isAdminPrivileges());
        group.setRealm(groupConfiguration.getRealm());
        group.setRealmAttributes(groupConfiguration.getRealmAttributes());
        // Existence decides between updateGroup and createGroup, and both paths answer 201.
        GroupInfo foundGroup = this.userGroupService.findGroup(entityKey);
        if (foundGroup != null) {
            this.userGroupService.updateGroup(group);
        } else {
            this.userGroupService.createGroup(group);
        }
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Builds a new ACL from the body and stores it under the path name, replacing any ACL that
     * already exists. Repositories, groups and users are validated first, and the ACL is written
     * only if all of them pass.
     */
    private Response createOrReplacePermissionTarget(String entityKey, JsonParser jsonParser) throws IOException {
        PermissionTargetConfigurationImpl permissionTargetConfiguration = jsonParser.readValueAs(PermissionTargetConfigurationImpl.class);
        if (StringUtils.isNotBlank(permissionTargetConfiguration.getName()) && !entityKey.equals(permissionTargetConfiguration.getName())) {
            return Response.status(Response.Status.CONFLICT).
                    entity("The permission target name that was provided in the request path does not match " +
                            "the group name in the provided group configuration object.").build();
        }
        // Check that all repos, users and groups exist
        Response nonExistingEntityResponse = checkForNonExistingEntities(permissionTargetConfiguration);
        // A non-null response carries the first validation failure and is returned as is.
        if (nonExistingEntityResponse != null) {
            return nonExistingEntityResponse;
        }
        // The ACL starts empty, and its updated-by field is set to the caller's username.
        AclImpl acl = new AclImpl();
        // Set updated-by to the current user
        acl.setUpdatedBy(authorizationService.currentUsername());
        PermissionTargetImpl permissionTarget = new PermissionTargetImpl(entityKey);
        // Repository keys are stored as sent; checkForNonExistingEntities converts cached keys to
        // remote keys only for its existence check.
        permissionTarget.setRepoKeys(permissionTargetConfiguration.getRepositories());
        permissionTarget.setIncludesPattern(permissionTargetConfiguration.getIncludesPattern());
        permissionTarget.setExcludesPattern(permissionTargetConfiguration.getExcludesPattern());
        acl.setPermissionTarget(permissionTarget);
        PrincipalConfigurationImpl principals = permissionTargetConfiguration.getPrincipals();
        if (principals != null) {
            // User and group ACEs share one set and are told apart by the group flag. If both maps
            // are null or empty, setAces is not called.
            Set<AceInfo> aces = Sets.newHashSet();
            addPrincipalAces(aces, principals.getUsers(), false);
            addPrincipalAces(aces, principals.getGroups(), true);
            if (!aces.isEmpty()) {
                acl.setAces(aces);
            }
        }

        // As in deleteSecurityEntity, existence is checked by name to choose between updateAcl and
        // createAcl.
        if (aclService.permissionTargetExists(entityKey)) {
            aclService.updateAcl(acl);
        } else {
            aclService.createAcl(acl);
        }
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Applies the body to the stored user. Email and password are changed only when non-null,
     * while the admin and profile flags are always compared with the stored values and written
     * when they differ.
     */
    private Response updateUser(String userName, JsonParser jsonParser) throws IOException {
        UserConfigurationImpl userConfiguration = jsonParser.readValueAs(UserConfigurationImpl.class);
        if (StringUtils.isNotBlank(userConfiguration.getName()) && !userName.equals(userConfiguration.getName())) {
            return Response.status(Response.Status.CONFLICT).entity("The userName that was provided in the request " +
                    "path does not match the userName in the provided user configuration object.").build();
        }
        // These two checks run on the configuration as parsed, before the group loop below
        // recomputes its group-admin flag.
        if (userConfiguration.isEffectiveAdmin() && !userConfiguration.isProfileUpdatable()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Admin users cannot have a non-updatable profile.")
                    .build();
        }
        if (userConfiguration.isEffectiveAdmin() && userConfiguration.isdisableUIAccess()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Admin users cannot have a disabled UI view property.").build();
        }
        try {
            // The flag is passed to updateUser. It becomes true only when admin status changes,
            // the password is invalidated or a groups list is given; changing only the email,
            // password or profile flag leaves it false.
            boolean activateListeners = false;
            // The cast expects findUser to return a mutable instance. A missing user throws
            // UsernameNotFoundException, which is caught below and answered with 404.
            MutableUserInfo existingUser = (MutableUserInfo) userGroupService.findUser(userName);
            String email = userConfiguration.getEmail();
            if (email != null) {
                existingUser.setEmail(email);
            }
            String password = userConfiguration.getPassword();
            if (password != null) {
                SaltedPassword passwordHex = securityService.generateSaltedPassword(password);
                existingUser.setPassword(passwordHex);
            }
            if (userConfiguration.isAdmin() != existingUser.isAdmin()) {
                existingUser.setAdmin(userConfiguration.isAdmin());
                activateListeners = true;
            }
            if (userConfiguration.isProfileUpdatable() != existingUser.isUpdatableProfile()) {
                existingUser.setUpdatableProfile(userConfiguration.isProfileUpdatable());
            }
            // For a non-admin with the internal password disabled, the stored password is replaced
            // with SaltedPassword.INVALID_PASSWORD unless it is already invalid. This step runs
            // after the password step above, so it overrides any password sent in the same body.
            if (userConfiguration.isInternalPasswordDisabled() && !userConfiguration.isAdmin() && !existingUser.hasInvalidPassword()) {
                existingUser.setPassword(SaltedPassword.INVALID_PASSWORD);
                activateListeners = true;
            }

            Set<String> groupNames = userConfiguration.getGroups();
            // The group-admin flag is reset and recomputed from the groups in the body. When the
            // body has no groups list, the stored memberships stay as they are and the flag stays
            // false.
            userConfiguration.setGroupAdmin(false);
            if (groupNames != null) {
                Set<UserGroupInfo> groupsToSet = Sets.newHashSet();
                for (String groupName : groupNames) {
                    GroupInfo group = userGroupService.findGroup(groupName);
                    if (group == null) {
                        return groupNotFoundResponse(groupName);
                    } else if (group.isAdminPrivileges()) {
                        userConfiguration.setGroupAdmin(true);
                    }
                    groupsToSet.add(new UserGroupImpl(groupName, group.getRealm()));
                }
                // A groups list replaces all stored memberships, even when it is empty. Example:
                // stored [a, b] with body groups [c] gives [c], and body groups [] removes every
                // group.
                existingUser.setGroups(groupsToSet);
                activateListeners = true;
            }

            // A user who belongs to an admin group can't have admin set to false in the body.
            // Example: groups [admins], where admins has admin privileges, together with
            // admin=false gives 400, and updateUser is not called.
            if (userConfiguration.isGroupAdmin() && !userConfiguration.isAdmin()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("The user is associated with one or more " +
                        "groups with admin privileges. To disable the admin privileges, remove the user from all " +
                        "relevant groups.")
                        .build();
            }
            // The user is saved before the UI property step. That step then sets or removes
            // blockUiView according to the disableUIAccess flag of the parsed configuration.
            userGroupService.updateUser(existingUser, activateListeners);
            updateOrCreateDisabledUiProperty(userConfiguration, existingUser);
            return Response.ok().build();
        } catch (UsernameNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Updates an existing group. Description and realm change only when given and different from
     * the stored values, autoJoin is compared with isNewUserDefault, and admin privileges are
     * always overwritten. Realm attributes are left as stored.
     */
    private Response updateGroup(String entityKey, JsonParser jsonParser) throws IOException {
        GroupConfigurationImpl groupConfiguration = jsonParser.readValueAs(GroupConfigurationImpl.class);
        if (StringUtils.isNotBlank(groupConfiguration.getName()) && !entityKey.equals(groupConfiguration.getName())) {
            return Response.status(Response.Status.CONFLICT).
                    entity("The group name that was provided in the request path does not match the group name " +
                            "in the provided group configuration object.").build();
        }
        if (groupConfiguration.isAdminPrivileges() && groupConfiguration.isAutoJoin()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("For security reasons, " +
                    "automatically joining new users to a group that is granted with Admin privileges is not " +
                    "supported.").build();
        }
        // Here a missing group gets 404, whereas createOrReplaceGroup would create it. The cast
        // expects findGroup to return a mutable instance.
        MutableGroupInfo existingGroup = (MutableGroupInfo) userGroupService.findGroup(entityKey);
        if (existingGroup == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String description = groupConfiguration.getDescription();
        if (description != null && !description.equals(existingGroup.getDescription())) {
            existingGroup.setDescription(description);
        }
        String realm = groupConfiguration.getRealm();
        if (realm != null && !realm.equals(existingGroup.getRealm())) {
            existingGroup.setRealm(realm);
        }
        if (groupConfiguration.isAutoJoin() != existingGroup.isNewUserDefault()) {
            existingGroup.setNewUserDefault(groupConfiguration.isAutoJoin());
        }
        existingGroup.setAdminPrivileges(groupConfiguration.isAdminPrivileges());
        userGroupService.updateGroup(existingGroup);
        return Response.ok().build();
    }

    /**
     * Returns a 400 response for the first reference that fails its check, or null when every
     * check passes. Repositories are checked first, then groups, then users.
     */
    private Response checkForNonExistingEntities(PermissionTargetConfigurationImpl permissionTargetConfiguration) {
        List<String> repositories = permissionTargetConfiguration.getRepositories();

        if (repositories != null) {
            MutableCentralConfigDescriptor mutableDescriptor = centralConfig.getMutableDescriptor();
            // Check that repositories exist
            List<String> convertedRepos = aclService.convertCachedRepoKeysToRemote(repositories);
            // Each converted key must exist in the mutable configuration descriptor, unless it is
            // one of the literal values ANY, ANY REMOTE or ANY LOCAL, which are accepted without a
            // lookup.
            for (String repository : convertedRepos) {
                if (!mutableDescriptor.isRepositoryExists(repository) &&
                        !"ANY".equals(repository) &&
                        !"ANY REMOTE".equals(repository) &&
                        !"ANY LOCAL".equals(repository)) {
                    return Response.status(Response.Status.BAD_REQUEST).
                            entity("Permission target contains a reference to a non-existing repository '" +
                                    repository + "'.").build();
                }
            }
        }

        PrincipalConfigurationImpl principals = permissionTargetConfiguration.getPrincipals();
        if (principals != null) {
            Map<String, Set<String>> groups = principals.getGroups();
            if (groups != null) {
                for (Map.Entry<String, Set<String>> groupEntry : groups.entrySet()) {
                    String groupName = groupEntry.getKey();
                    Set<String> permissions = groupEntry.getValue();
                    // Only principals with at least one permission are checked
                    if (permissions != null && !permissions.isEmpty()) {
                        // Missing groups and admin-privileged groups both get 400, each with its
                        // own message. The first offending group in the map's iteration order
                        // decides which message is sent.
                        GroupInfo group = userGroupService.findGroup(groupName);
                        if (group == null) {
                            return Response.status(Response.Status.BAD_REQUEST).
                                    entity("Permission target contains a reference to a non-existing group '" +
                                            groupName + "'.").build();
                        } else if (group.isAdminPrivileges()) {
                            return Response.status(Response.Status.BAD_REQUEST).
                                    entity("Group '" + groupName + "' has admin privileges, and cannot be added to a " +
                                            "Permission Target.").build();
                        }
                    }
                }
            }

            Map<String, Set<String>> users = principals.getUsers();
            if (users != null) {
                for (Map.Entry<String, Set<String>> userEntry : users.entrySet()) {
                    String username = userEntry.getKey();
                    Set<String> permissions = userEntry.getValue();
                    // Only principals with at least one permission are checked
                    if (permissions != null && !permissions.isEmpty()) {
                        try {
                            // Any exception from findUser is reported as a non-existing user. An
                            // existing user who is an effective admin is refused instead; that
                            // return happens inside the try, so the catch does not intercept it.
                            UserInfo user = userGroupService.findUser(username);
                            if (user.isEffectiveAdmin()) {
                                return Response.status(Response.Status.BAD_REQUEST).
                                        entity("User '" + username + "' has admin privileges, and cannot be added to " +
                                                "a Permission Target.").build();
                            }
                        } catch (Exception e) {
                            return Response.status(Response.Status.BAD_REQUEST).
                                    entity("Permission target contains a reference to a non-existing user '" +
                                            username + "'.").build();
                        }
                    }
                }
            }
        }

        // null tells createOrReplacePermissionTarget that every check passed, so it goes on to
        // build the ACL.
        return null;
    }

    /**
     * Turns each entry mapping a principal name to permission names into one ACE.
     * setPermissionsFromString takes the names, and the group flag records whether the principal
     * is a user or a group. An entry with an empty permission set still produces an ACE, while a
     * null map adds nothing.
     */
    private void addPrincipalAces(Set<AceInfo> aces, Map<String, Set<String>> principal, boolean group) {
        if (principal != null) {
            for (Map.Entry<String, Set<String>> principalEntry : principal.entrySet()) {
                AceImpl ace = new AceImpl();
                ace.setPrincipal(principalEntry.getKey());
                ace.setPermissionsFromString(principalEntry.getValue());
                ace.setGroup(group);
                aces.add(ace);
            }
        }
    }
}
