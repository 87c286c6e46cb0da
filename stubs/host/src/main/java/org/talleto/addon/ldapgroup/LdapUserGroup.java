// Stand-in for the server core: an LDAP group as offered for import, with its state against the server's groups.
package org.talleto.addon.ldapgroup;

public class LdapUserGroup {

    public enum Status {
        DOES_NOT_EXIST, IN_ARTIFACTORY, REQUIRES_UPDATE
    }

    private final String groupName;
    private final String description;
    private final String groupDn;
    private Status requiredUpdate = Status.DOES_NOT_EXIST;

    public LdapUserGroup(String groupName, String description, String groupDn) {
        this.groupName = groupName;
        this.description = description;
        this.groupDn = groupDn;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupDn() {
        return groupDn;
    }

    public Status getRequiredUpdate() {
        return requiredUpdate;
    }

    public void setRequiredUpdate(Status requiredUpdate) {
        this.requiredUpdate = requiredUpdate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LdapUserGroup && groupName.equals(((LdapUserGroup) o).groupName);
    }

    @Override
    public int hashCode() {
        return groupName.hashCode();
    }

    @Override
    public String toString() {
        return groupName;
    }
}
