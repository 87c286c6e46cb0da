// Stand-in for the server core: the security service as the add-ons call it.
package org.talleto.api.security;

public interface SecurityService {

    /**
     * Runs the work as the system user, then goes back to the current user.
     */
    void doAsSystem(Runnable work);

    /**
     * Makes the current thread's security context the system user's, for the core's own work.
     */
    void authenticateAsSystem();
}
