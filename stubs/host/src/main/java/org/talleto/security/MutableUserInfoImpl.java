// Stand-in for the server core: the value class behind MutableUserInfo.
package org.talleto.security;

public class MutableUserInfoImpl implements MutableUserInfo {

    private final String username;
    private String password;
    private String email;
    private boolean admin;
    private boolean transientUser;

    public MutableUserInfoImpl(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    private String salt;
    private boolean enabled = true;
    private String bintrayAuth;
    private boolean passwordDisabled;
    private boolean policyManager;
    private boolean watchManager;
    private boolean reportsManager;

    @Override
    public void setPassword(SaltedPassword password) {
        this.password = password.getPassword();
        this.salt = password.getSalt();
    }

    @Override
    public String getSalt() {
        return salt;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getBintrayAuth() {
        return bintrayAuth;
    }

    @Override
    public void setBintrayAuth(String bintrayAuth) {
        this.bintrayAuth = bintrayAuth;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    public boolean isPasswordDisabled() {
        return passwordDisabled;
    }

    @Override
    public void setPasswordDisabled(boolean passwordDisabled) {
        this.passwordDisabled = passwordDisabled;
    }

    @Override
    public boolean isPolicyManager() {
        return policyManager;
    }

    @Override
    public void setPolicyManager(boolean policyManager) {
        this.policyManager = policyManager;
    }

    @Override
    public boolean isWatchManager() {
        return watchManager;
    }

    @Override
    public void setWatchManager(boolean watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public boolean isReportsManager() {
        return reportsManager;
    }

    @Override
    public void setReportsManager(boolean reportsManager) {
        this.reportsManager = reportsManager;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public boolean isAnonymous() {
        return ANONYMOUS.equals(username);
    }

    @Override
    public boolean isTransientUser() {
        return transientUser;
    }

    @Override
    public void setTransientUser(boolean transientUser) {
        this.transientUser = transientUser;
    }

    private java.util.Set<UserGroupInfo> groups = new java.util.HashSet<>();
    private boolean groupAdmin;
    private String realm;
    private boolean updatableProfile;

    @Override
    public boolean isUpdatableProfile() {
        return updatableProfile;
    }

    @Override
    public void setUpdatableProfile(boolean updatableProfile) {
        this.updatableProfile = updatableProfile;
    }

    @Override
    public String getRealm() {
        return realm;
    }

    @Override
    public void setRealm(String realm) {
        this.realm = realm;
    }

    @Override
    public java.util.Set<UserGroupInfo> getGroups() {
        return groups;
    }

    @Override
    public void setGroups(java.util.Set<UserGroupInfo> groups) {
        this.groups = new java.util.HashSet<>(groups);
    }

    @Override
    public void addGroup(GroupInfo group) {
        groups.add(new UserGroupInfo(group.getGroupName(), group.getRealm()));
    }

    @Override
    public void addGroup(String groupName) {
        groups.add(new UserGroupInfo(groupName, null));
    }

    @Override
    public void setGroupAdmin(boolean groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    @Override
    public boolean isEffectiveAdmin() {
        return isAdmin() || groupAdmin;
    }

    public boolean isGroupAdmin() {
        return groupAdmin;
    }

    @Override
    public String toString() {
        return username;
    }
}
