// Stand-in for the server core: a group as the security REST API reads and writes it.
package org.talleto.security;

import java.util.List;

public class GroupConfigurationImpl {

    private String name;
    private String description;
    private boolean autoJoin;
    private boolean adminPrivileges;
    private String realm;
    private String realmAttributes;
    private List<String> userNames;
    private boolean policyManager;
    private boolean watchManager;
    private boolean reportsManager;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }

    public void setAutoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
    }

    public boolean isAdminPrivileges() {
        return adminPrivileges;
    }

    public void setAdminPrivileges(boolean adminPrivileges) {
        this.adminPrivileges = adminPrivileges;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRealmAttributes() {
        return realmAttributes;
    }

    public void setRealmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }

    public boolean isPolicyManager() {
        return policyManager;
    }

    public void setPolicyManager(boolean policyManager) {
        this.policyManager = policyManager;
    }

    public boolean isWatchManager() {
        return watchManager;
    }

    public void setWatchManager(boolean watchManager) {
        this.watchManager = watchManager;
    }

    public boolean isReportsManager() {
        return reportsManager;
    }

    public void setReportsManager(boolean reportsManager) {
        this.reportsManager = reportsManager;
    }
}
