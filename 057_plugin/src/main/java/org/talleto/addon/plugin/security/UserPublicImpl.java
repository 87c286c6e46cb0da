package org.talleto.addon.plugin.security;

import com.google.common.collect.Maps;

import java.util.Map;

import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;

/**
 * The user a realm closure sees: its name, realm, email, groups and properties; what the closure changes is put on
 * the stored user afterwards.
 */
public class UserPublicImpl {

    private final String username;
    private final String realm;
    private final boolean autoCreate;
    private String email;
    private String[] groups;
    private final Map<String, String> userProperties = Maps.newHashMap();
    private boolean modified;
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
        if (email != null) {
            user.setEmail(email);
        }
        user.setGroups(new java.util.HashSet<>());
        for (String group : groups) {
            user.addGroup(group);
        }
    }
}
