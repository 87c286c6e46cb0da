// Stand-in for the server core: the value class behind MutableGroupInfo.
package org.talleto.security;

public class MutableGroupInfoImpl implements MutableGroupInfo {

    private String groupName;
    private String description;
    private boolean newUserDefault;
    private String realm;
    private String realmAttributes;
    private boolean adminPrivileges;

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isNewUserDefault() {
        return newUserDefault;
    }

    @Override
    public void setNewUserDefault(boolean newUserDefault) {
        this.newUserDefault = newUserDefault;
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
    public String getRealmAttributes() {
        return realmAttributes;
    }

    @Override
    public void setRealmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
    }

    @Override
    public boolean isAdminPrivileges() {
        return adminPrivileges;
    }

    @Override
    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
    }

    private boolean policyManager;
    private boolean watchManager;
    private boolean reportsManager;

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

    /**
     * Groups are the same group when their names are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GroupInfo && java.util.Objects.equals(groupName, ((GroupInfo) o).getGroupName());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(groupName);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
