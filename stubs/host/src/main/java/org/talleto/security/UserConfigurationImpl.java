// Stand-in for the server core: a user as the security REST API reads and writes it.
package org.talleto.security;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserConfigurationImpl {

    private String name;
    private String email;
    private String password;
    private boolean admin;
    private boolean profileUpdatable = true;
    private boolean disableUIAccess;
    private boolean internalPasswordDisabled;
    private String realm;
    private Set<String> groups;
    private boolean policyManager;
    private boolean watchManager;
    private boolean reportsManager;
    private boolean groupAdmin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isProfileUpdatable() {
        return profileUpdatable;
    }

    public void setProfileUpdatable(boolean profileUpdatable) {
        this.profileUpdatable = profileUpdatable;
    }

    public boolean isdisableUIAccess() {
        return disableUIAccess;
    }

    public void setDisableUIAccess(boolean disableUIAccess) {
        this.disableUIAccess = disableUIAccess;
    }

    public boolean isInternalPasswordDisabled() {
        return internalPasswordDisabled;
    }

    public void setInternalPasswordDisabled(boolean internalPasswordDisabled) {
        this.internalPasswordDisabled = internalPasswordDisabled;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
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

    /**
     * Whether one of the user's groups has admin privileges (worked out by the server, not read or written).
     */
    @JsonIgnore
    public boolean isGroupAdmin() {
        return groupAdmin;
    }

    @JsonIgnore
    public void setGroupAdmin(boolean groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    @JsonIgnore
    public boolean isEffectiveAdmin() {
        return admin || groupAdmin;
    }
}
