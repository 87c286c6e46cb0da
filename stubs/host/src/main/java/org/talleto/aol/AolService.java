// Stand-in for the server core: the cloud (AOL) hosting service; this core never runs as a hosted instance.
package org.talleto.aol;

import org.talleto.security.UserInfo;

public interface AolService {

    boolean isAol();

    /**
     * Whether the current user is the hosting dashboard's.
     */
    boolean isDashboardUser();

    /**
     * Whether the user is the hosting's own admin (hidden from the instance's users).
     */
    boolean isAolAdmin(UserInfo user);
}
