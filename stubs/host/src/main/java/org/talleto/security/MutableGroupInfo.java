// Stand-in for the server core: a group whose fields can be set.
package org.talleto.security;

public interface MutableGroupInfo extends GroupInfo {

    void setGroupName(String groupName);

    void setDescription(String description);

    void setNewUserDefault(boolean newUserDefault);

    void setRealm(String realm);

    void setRealmAttributes(String realmAttributes);

    void setAdminPrivileges(boolean adminPrivileges);

    void setPolicyManager(boolean policyManager);

    void setWatchManager(boolean watchManager);

    void setReportsManager(boolean reportsManager);
}
