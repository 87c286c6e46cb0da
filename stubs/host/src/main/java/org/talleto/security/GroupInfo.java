// Stand-in for the server core: a group as the security store knows it.
package org.talleto.security;

public interface GroupInfo {

    String getGroupName();

    String getDescription();

    String getRealm();

    String getRealmAttributes();

    boolean isNewUserDefault();

    boolean isAdminPrivileges();
}
