// Stand-in for the server core: who the current thread works for (set per request by the start, or the system user
// for the core's own work, also when set as the thread's Spring Security authentication); anonymous when unset.
package org.talleto.security;

public abstract class AuthenticationHolder {

    public static final String ANONYMOUS = "anonymous";
    public static final String SYSTEM = "_system_";

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static String getUsername() {
        org.springframework.security.core.Authentication authentication =
                org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && SYSTEM.equals(authentication.getName())) {
            // the core's own work (InternalSecurityService.authenticateAsSystem)
            return SYSTEM;
        }
        String username = CURRENT.get();
        if (username == null && authentication != null && authentication.isAuthenticated()) {
            // authenticated by an add-on's authentication filter
            return authentication.getName();
        }
        return username == null ? ANONYMOUS : username;
    }

    public static void setUsername(String username) {
        CURRENT.set(username);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
