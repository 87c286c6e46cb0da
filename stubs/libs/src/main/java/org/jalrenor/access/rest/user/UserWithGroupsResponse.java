// Stand-in for the maker's access library: a user with its groups, as the access REST API writes and reads it (JSON).
package org.jalrenor.access.rest.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.rest.group.GroupResponse;

public class UserWithGroupsResponse implements UserWithGroups {

    private String username;
    private String email;
    private List<GroupResponse> groups;
    private List<String> allowedIps;
    private Map<String, String> customData;
    private UserStatus status;

    public UserWithGroupsResponse() {
    }

    public UserWithGroupsResponse(String username) {
        this.username = username;
    }

    public UserWithGroupsResponse email(String email) {
        this.email = email;
        return this;
    }

    public UserWithGroupsResponse groups(List<GroupResponse> groups) {
        this.groups = groups;
        return this;
    }

    public UserWithGroupsResponse allowedIps(List<String> allowedIps) {
        this.allowedIps = allowedIps;
        return this;
    }

    public UserWithGroupsResponse addCustomData(String key, String value) {
        if (customData == null) {
            customData = new HashMap<>();
        }
        customData.put(key, value);
        return this;
    }

    public UserWithGroupsResponse status(UserStatus status) {
        this.status = status;
        return this;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public List<GroupResponse> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupResponse> groups) {
        this.groups = groups;
    }

    public List<String> getAllowedIps() {
        return allowedIps;
    }

    public void setAllowedIps(List<String> allowedIps) {
        this.allowedIps = allowedIps;
    }

    @Override
    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }
}
