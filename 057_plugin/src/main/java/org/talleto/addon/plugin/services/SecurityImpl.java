/*
 * Gives scripts the current user's security state and user administration, mostly by delegating to
 * InternalSecurityService. The current user's group names come either from the stored user record
 * or, given realm-aware settings, from an addon looked up through AddonsManager. findUser and
 * updateUser are limited to admins. updateUser copies the stored user, applies the passed User's
 * changes, and tells the security service whether the authorization context changed.
 */
package org.talleto.addon.plugin.services;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ldapgroup.LdapUserGroupAddon;
import org.talleto.addon.plugin.security.UserPublicImpl;
import org.talleto.addon.sso.crowd.CrowdAddon;
import org.talleto.addon.sso.crowd.CrowdExtGroup;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.md.Properties;
import org.talleto.model.xstream.security.UserGroupImpl;
import org.talleto.repo.RepoPath;
import org.talleto.security.GroupInfo;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.Security;
import org.talleto.security.User;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.groups.CrowdGroupsSettings;
import org.talleto.security.groups.LdapGroupsSettings;
import org.talleto.security.groups.RealmAwareGroupsSettings;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides scripts with access to the security service.
 */
@Component
public class SecurityImpl implements Security {
    private static final Logger log = LoggerFactory.getLogger(SecurityImpl.class);

    @Inject
    private InternalSecurityService securityService;

    @Autowired
    private UserGroupStoreService userGroupStoreService;

    @Autowired
    private CentralConfigService configService;

    @Autowired
    private AddonsManager addonsManager;

    public boolean isUpdatableProfile() {
        return securityService.isUpdatableProfile();
    }

    @Override
    public boolean isAnonAccessEnabled() {
        return securityService.isAnonAccessEnabled();
    }

    public boolean canRead(RepoPath path) {
        return securityService.canRead(path);
    }

    @Override
    public boolean canAnnotate(RepoPath repoPath) {
        return securityService.canAnnotate(repoPath);
    }

    public boolean canDelete(RepoPath path) {
        return securityService.canDelete(path);
    }

    public boolean canDeploy(RepoPath path) {
        return securityService.canDeploy(path);
    }

    /**
     * Uses the same manage permission as canManage.
     */
    public boolean canAdmin(RepoPath path) {
        return securityService.canManage(path);
    }

    @Override
    public boolean canManage(RepoPath path) {
        return securityService.canManage(path);
    }

    @Override
    public String currentUsername() {
        return getCurrentUsername();
    }

    /**
     * Both currentUsername() and get("currentUsername") resolve through here.
     */
    public String getCurrentUsername() {
        return securityService.currentUsername();
    }

    /**
     * With no current user this returns an empty array, not null. Otherwise it returns one name
     * per group, in the set's iteration order.
     */
    @Override
    public String[] getCurrentUserGroupNames() {
        UserInfo user = securityService.currentUser();
        if (user == null) {
            return new String[0];
        }
        Set<UserGroupInfo> groups = user.getGroups();
        String[] groupNames = new String[groups.size()];
        int i = 0;
        for (UserGroupInfo group : groups) {
            groupNames[i++] = group.getGroupName();
        }
        return groupNames;
    }

    /**
     * Dispatches on the concrete settings type. Any other type, or null, yields null, as does the
     * second branch when the descriptor has no matching settings.
     */
    @Override
    public String[] getCurrentUserGroupNames(RealmAwareGroupsSettings settings) {
        if (settings instanceof LdapGroupsSettings) {
            return fetchCurrentUserLdapGroups((LdapGroupsSettings) settings);
        } else if (settings instanceof CrowdGroupsSettings) {
            return fetchCurrentUserCrowdGroups();
        }

        return null;
    }

    private String[] fetchCurrentUserLdapGroups(LdapGroupsSettings settings) {
        // Picks the first configured LDAP group setting whose name equals the requested name; when
        // none matches, null is passed on to the addon.
        LdapGroupSetting groupSetting = configService.getDescriptor().getSecurity().getLdapGroupSettings().stream()
                .filter(ldapGroupSetting -> ldapGroupSetting.getName().equals(settings.ldapGroupSettingsName))
                .findFirst().orElse(null);
        LdapUserGroupAddon ldapUserGroupAddon = addonsManager.addonByType(LdapUserGroupAddon.class);

        return ldapUserGroupAddon.retrieveUserLdapGroups(currentUsername(), groupSetting);
    }

    private String[] fetchCurrentUserCrowdGroups() {
        CrowdSettings crowdSettings = configService.getDescriptor().getSecurity().getCrowdSettings();

        if (crowdSettings == null) {
            return null;
        }

        // This local AddonsManager comes from the application context and shadows the injected
        // field of the same name.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        CrowdAddon ssoAddon = addonsManager.addonByType(CrowdAddon.class);
        Set<CrowdExtGroup> crowdExtGroups = ssoAddon.findCrowdExtGroups(currentUsername(), crowdSettings);

        return crowdExtGroups.stream().map(CrowdExtGroup::getGroupName).toArray(String[]::new);
    }

    public boolean isAdmin() {
        return securityService.isAdmin();
    }

    @Override
    public boolean isAnonymous() {
        return securityService.isAnonymous();
    }

    @Override
    public boolean isAuthenticated() {
        return securityService.isAuthenticated();
    }

    @Override
    public String getEncryptedPassword() {
        return securityService.currentUserEncryptedPasswordOrApiKey();
    }

    @Override
    @Deprecated
    public String getEscapedEncryptedPassword() {
        // Returns exactly the value of getEncryptedPassword.
        return getEncryptedPassword();
    }

    @Override
    public User currentUser() {
        // Returns null when there is no current user; otherwise the record is wrapped in
        // UserPublicImpl.
        UserInfo userInfo = securityService.currentUser();
        if (userInfo == null) {
            return null;
        }
        return new UserPublicImpl(userInfo);
    }

    @Override
    public User findUser(String username) {
        // A non-admin caller gets a SecurityException naming both the caller and the requested
        // user. An unknown username returns null.
        if (!securityService.isAdmin()) {
            throw new SecurityException(String.format("The user: '%s' not an admin! Cannot fetch user data for %s",
                    getCurrentUsername(), username));
        }

        UserInfo userInfo = userGroupStoreService.findUser(username);
        if (userInfo == null) {
            return null;
        }

        return new UserPublicImpl(userInfo);
    }

    @Override
    public void populateUserProperties(User user) {
        // Sets every stored property entry on the passed User; unlike findUser, this method makes
        // no admin check.
        Properties propertiesForUser = userGroupStoreService.findPropertiesForUser(user.getUsername());
        for (Map.Entry<String, String> entry : propertiesForUser.entries()) {
            user.setUserProperty(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void updateUser(User user) {
        if (!securityService.isAdmin()) {
            throw new SecurityException(String.format("The user: '%s' not an admin! Cannot update %s",
                    getCurrentUsername(), user));
        }

        // Looks the user up through the security service, whereas findUser uses the user-group
        // store.
        UserInfo originalUser = securityService.findUser(user.getUsername());

        if (originalUser.isAnonymous()) {
            throw new SecurityException("Anonymous user cannot be updated!");
        }

        // Changes go onto the object returned by copyUser, and originalUser is kept for the
        // comparison passed to updateUser.
        MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(originalUser);

        if (user instanceof UserPublicImpl) {
            // cast and set the modified groups if it's set (clean the groups if empty null)
            UserPublicImpl userPublic = (UserPublicImpl) user;
            // If the wrapper reports changed groups, the copy's groups are set to an empty set
            // before injectValues runs.
            if (userPublic.updatedGroups()) {
                mutableUserInfo.setGroups(Sets.newHashSet());
            }
            userPublic.injectValues(mutableUserInfo);
        } else {
            injectValuesFromPureUserInterface(user, mutableUserInfo);
        }

        // The flag is true only when the edited copy's authorization context differs from the
        // stored user's.
        securityService.updateUser(mutableUserInfo, !originalUser.hasSameAuthorizationContext(mutableUserInfo));
    }

    /**
     * A null email, private key, public key or final auth value leaves the copied field unchanged.
     * The admin, enabled, updatable-profile and transient flags are always overwritten. A null
     * group array keeps the existing groups; a non-null one replaces them, and an empty array
     * clears them.
     */
    private void injectValuesFromPureUserInterface(User user, MutableUserInfo mutableUserInfo) {
        if (user.getEmail() != null) {
            mutableUserInfo.setEmail(user.getEmail());
        }
        mutableUserInfo.setAdmin(user.isAdmin());
        mutableUserInfo.setEnabled(user.isEnabled());
        mutableUserInfo.setUpdatableProfile(user.isUpdatableProfile());
        if (user.getPrivateKey() != null) {
            mutableUserInfo.setPrivateKey(user.getPrivateKey());
        }
        if (user.getPublicKey() != null) {
            mutableUserInfo.setPublicKey(user.getPublicKey());
        }
        mutableUserInfo.setTransientUser(user.isTransientUser());
        String[] groups = user.getGroups();
        if (groups != null) {
            Set<UserGroupInfo> groupsToSet = Sets.newHashSet();
            for (String groupName : groups) {
                // Each name must exist in the store, and its realm is taken from the stored group.
                // The first unknown name throws SecurityException before any group is set.
                GroupInfo group = userGroupStoreService.findGroup(groupName);
                if (group == null) {
                    throw new SecurityException("Group " + groupName + " does not exists! Cannot update " + user);
                }
                groupsToSet.add(new UserGroupImpl(groupName, group.getRealm()));
            }
            mutableUserInfo.setGroups(groupsToSet);
        }
        if (user.getBintrayAuth() != null) {
            mutableUserInfo.setBintrayAuth(user.getBintrayAuth());
        }
    }

    /**
     * Only the key currentUsername is recognized; every other name returns null.
     */
    public Object get(String name) {
        if ("currentUsername".equals(name)) {
            return getCurrentUsername();
        }
        return null;
    }
}
