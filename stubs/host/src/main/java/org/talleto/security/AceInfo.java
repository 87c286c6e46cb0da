// Stand-in for the server core: an access control entry, the permissions (a mask) of one user or group.
package org.talleto.security;

public interface AceInfo {

    String getPrincipal();

    boolean isGroup();

    int getMask();
}
