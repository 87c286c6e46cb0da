// Stand-in for the server core: runs a package-format library's work as the system user (setSystem) and then as the
// user before (unsetSystem), on the current thread.
package org.talleto.addon.common.repomd;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jalrenor.repomd.WorkContext;
import org.talleto.security.AuthenticationHolder;

public abstract class WorkContextAuthenticationHelper {

    private static final ThreadLocal<Deque<String>> previousUsers = ThreadLocal.withInitial(ArrayDeque::new);

    public static void setSystem(WorkContext context) {
        String previous = AuthenticationHolder.getUsername();
        previousUsers.get().push(previous != null ? previous : AuthenticationHolder.ANONYMOUS);
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
    }

    public static void unsetSystem(WorkContext context) {
        String previous = previousUsers.get().poll();
        if (previous == null || AuthenticationHolder.ANONYMOUS.equals(previous)) {
            AuthenticationHolder.clear();
        } else {
            AuthenticationHolder.setUsername(previous);
        }
    }
}
