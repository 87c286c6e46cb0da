// Stand-in for the server core: who the current thread works for (set per request by the start, or the system user
// for the core's own work); anonymous when unset.
package org.talleto.security;

public abstract class AuthenticationHolder {

    public static final String ANONYMOUS = "anonymous";
    public static final String SYSTEM = "_system";

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static String getUsername() {
        String username = CURRENT.get();
        return username == null ? ANONYMOUS : username;
    }

    public static void setUsername(String username) {
        CURRENT.set(username);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
