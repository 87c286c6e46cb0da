// Stand-in for the server core: a group as the security store knows it.
package org.talleto.security;

public interface GroupInfo {

    String getGroupName();

    String getDescription();

    String getRealm();

    String getRealmAttributes();

    boolean isNewUserDefault();

    boolean isAdminPrivileges();

    default boolean isPolicyManager() {
        return false;
    }

    default boolean isWatchManager() {
        return false;
    }

    default boolean isReportsManager() {
        return false;
    }
}
