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

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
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
