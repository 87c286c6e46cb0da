// Stand-in for the server core: runs a format library's work as the system user (setSystem) and then as the user it
// ran as before (unsetSystem), in the calling thread.
package org.talleto.addon.common.repomd;

import java.util.Deque;
import java.util.LinkedList;

import org.jalrenor.repomd.WorkContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.spring.InternalContextHelper;

public abstract class WorkContextAuthenticationHelper {

    /**
     * The authentications to return to, the last one first (a LinkedList, as it keeps a null: none).
     */
    private static final ThreadLocal<Deque<Authentication>> PREVIOUS = ThreadLocal.withInitial(LinkedList::new);

    private WorkContextAuthenticationHelper() {
    }

    public static void setSystem(WorkContext context) {
        PREVIOUS.get().push(SecurityContextHolder.getContext().getAuthentication());
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
    }

    public static void unsetSystem(WorkContext context) {
        Deque<Authentication> previous = PREVIOUS.get();
        if (!previous.isEmpty()) {
            SecurityContextHolder.getContext().setAuthentication(previous.pop());
        }
    }
}
