/*
 * Holds a user's name, realm, email, groups and properties for a realm closure and records which
 * of them the closure changed. It is built either empty for a new name, with no groups, or from a
 * stored UserInfo. setEmail and setGroups raise the modified flag, property adds raise their own
 * flag, and injectValues copies email and groups onto a MutableUserInfo.
 */
package org.talleto.addon.plugin.security;

import com.google.common.collect.Maps;

import java.util.Map;

import org.talleto.security.MutableUserInfo;
import org.talleto.security.User;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;

/**
 * The user a realm closure sees: its name, realm, email, groups and properties; what the closure changes is put on
 * the stored user afterwards.
 */
public class UserPublicImpl implements User {

    private final String username;
    private final String realm;
    private final boolean autoCreate;
    private String email;
    /**
     * Never null as built: an empty array or the stored user's group names; getGroups hands out
     * this array itself.
     */
    private String[] groups;
    private final Map<String, String> userProperties = Maps.newHashMap();
    private boolean admin;
    /**
     * Starts true.
     */
    private boolean enabled = true;
    private boolean updatableProfile;
    private boolean transientUser;
    /**
     * Set by setEmail and setGroups only; property changes are tracked by userPropertiesUpdated
     * instead.
     */
    private boolean modified;
    private boolean groupsUpdated;
    private boolean userPropertiesUpdated;

    public UserPublicImpl(String username, String realm, boolean autoCreate) {
        this.username = username;
        this.realm = realm;
        this.autoCreate = autoCreate;
        this.groups = new String[0];
    }

    public UserPublicImpl(UserInfo userInfo) {
        this(userInfo.getUsername(), userInfo.getRealm(), false);
        this.email = userInfo.getEmail();
        this.admin = userInfo.isAdmin();
        this.updatableProfile = userInfo.isUpdatableProfile();
        this.transientUser = userInfo.isTransientUser();
        // Keeps only the group names, in the order the stored user's groups stream them.
        this.groups = userInfo.getGroups().stream().map(UserGroupInfo::getGroupName).toArray(String[]::new);
    }

    public String getUsername() {
        return username;
    }

    public String getRealm() {
        return realm;
    }

    public boolean isAutoCreate() {
        return autoCreate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        modified = true;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
        modified = true;
        groupsUpdated = true;
    }

    /**
     * Whether the closure set the groups (they replace the user's).
     */
    public boolean updatedGroups() {
        return groupsUpdated;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUpdatableProfile() {
        return updatableProfile;
    }

    @Override
    public boolean isTransientUser() {
        return transientUser;
    }

    /**
     * The key and auth getters all answer null.
     */
    @Override
    public String getPrivateKey() {
        return null;
    }

    @Override
    public String getPublicKey() {
        return null;
    }

    @Override
    public String getBintrayAuth() {
        return null;
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Same effect as addUserProperty: raises the properties flag but not modified.
        addUserProperty(key, value);
    }

    public void addUserProperty(String key, String value) {
        userProperties.put(key, value);
        userPropertiesUpdated = true;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public boolean isUserPropertiesUpdated() {
        return userPropertiesUpdated;
    }

    public boolean hasModifications() {
        return modified;
    }

    /**
     * Puts the email and the groups the closure set on the user.
     */
    public void injectValues(MutableUserInfo user) {
        // A null email leaves the stored one; an email taken from the stored UserInfo is written
        // back unchanged.
        if (email != null) {
            user.setEmail(email);
        }
        if (groupsUpdated) {
            // Groups are cleared and re-added, so they become exactly the array set: {"dev","ops"}
            // leaves the user in dev and ops only. Properties are not copied here.
            user.setGroups(new java.util.HashSet<>());
            for (String group : groups) {
                user.addGroup(group);
            }
        }
    }
}
