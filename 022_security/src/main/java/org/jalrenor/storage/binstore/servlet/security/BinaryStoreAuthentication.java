/*
 * Turns a JWT access token into a user name, taken from its subject, and a permissions string
 * built from its scopes. The no-argument constructor makes an instance with no permissions and the
 * user "N/A", which isValid reports as invalid.
 */
package org.jalrenor.storage.binstore.servlet.security;

import com.google.common.collect.Lists;

import java.util.List;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * Common authentication token object.
 */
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

    public BinaryStoreAuthentication() {
        this.permissionsString = NO_PERMISSIONS;
        this.user = NO_USER;
    }

    private String toPermissionsString(JwtAccessToken accessToken) {
        StringBuilder permissionStringBuilder = new StringBuilder();
        // Scopes are joined with no separator, so the scopes "r" and "w" give "rw".
        accessToken.getScope().forEach(permissionStringBuilder::append);
        return permissionStringBuilder.toString();
    }

    public boolean isValid() {
        // Needs at least one permission character and a user other than "N/A".
        return !NO_PERMISSIONS.equals(permissionsString) && !NO_USER.equals(user);
    }

    public String getPermissions() {
        return permissionsString;
    }

    public String getUser() {
        return user;
    }
}
