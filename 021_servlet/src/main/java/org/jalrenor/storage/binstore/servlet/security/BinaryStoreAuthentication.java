/*
 * Derives an authorization pair (a concatenated permission string and a user) either from a JWT
 * access token or as an empty anonymous default, and reports it valid only when both parts are
 * present.
 */
package org.jalrenor.storage.binstore.servlet.security;

import com.google.common.collect.Lists;

import java.util.List;

import org.jalrenor.access.token.JwtAccessToken;

public class BinaryStoreAuthentication {
    public static final String ALL_PERMISSIONS = "rawdm";
    public static final String NO_PERMISSIONS = "";

    public static final String NO_USER = "N/A";

    public static final List<String> ALL_PERMISSIONS_SCOPES = Lists.newArrayList("r", "a", "w", "d", "m");

    private final String permissionsString;
    private final String user;

    public BinaryStoreAuthentication(JwtAccessToken accessToken) {
        this.permissionsString = toPermissionsString(accessToken);
        this.user = accessToken.getSubject();
    }

    /**
     * Anonymous instance: empty permissions and the "N/A" user, so isValid always returns false
     * for it.
     */
    public BinaryStoreAuthentication() {
        this.permissionsString = NO_PERMISSIONS;
        this.user = NO_USER;
    }

    private String toPermissionsString(JwtAccessToken accessToken) {
        StringBuilder permissionStringBuilder = new StringBuilder();
        // Scopes are appended in iteration order with no separator, e.g. scopes "r" and "w" give
        // "rw".
        accessToken.getScope().forEach((scope) -> permissionStringBuilder.append(scope));
        return permissionStringBuilder.toString();
    }

    public boolean isValid() {
        // A token with no scopes, or whose subject equals "N/A", is treated as invalid.
        if (!NO_PERMISSIONS.equals(permissionsString) && !NO_USER.equals(user)){
            return true;
        }
        return false;
    }

    public String getPermissions() {
        return permissionsString;
    }

    public String getUser() {
        return user;
    }
}
