// Stand-in for the server core: runs a work context's storage work as the system user, and back.
package org.talleto.addon.common.repomd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.repomd.WorkContext;
import org.talleto.security.AuthenticationHolder;

public abstract class WorkContextAuthenticationHelper {

    private static final Map<WorkContext, String> previousUsers = new ConcurrentHashMap<>();

    public static void setSystem(WorkContext context) {
        previousUsers.put(context, AuthenticationHolder.getUsername());
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
    }

    public static void unsetSystem(WorkContext context) {
        String previous = previousUsers.remove(context);
        if (previous == null || AuthenticationHolder.ANONYMOUS.equals(previous)) {
            AuthenticationHolder.clear();
        } else {
            AuthenticationHolder.setUsername(previous);
        }
    }
}
