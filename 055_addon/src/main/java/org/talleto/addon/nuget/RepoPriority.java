/*
 * Names the groups a real repository falls into by its priority-resolution flag, either with or
 * without its local or remote type.
 */
package org.talleto.addon.nuget;

public enum RepoPriority {
    PRIORITISED_LOCAL,
    PRIORITISED_REMOTE,
    NON_PRIORITISED_LOCAL,
    NON_PRIORITISED_REMOTE,
    PRIORITISED_REAL,
    NON_PRIORITISED_REAL;

    /**
     * For example, a prioritised remote repository maps to PRIORITISED_REMOTE; the one-argument
     * form gives only the *_REAL groups.
     */
    public static RepoPriority valueOf(boolean prioritized, boolean isLocal) {
        return prioritized ?
                isLocal ? PRIORITISED_LOCAL : PRIORITISED_REMOTE :
                isLocal ? NON_PRIORITISED_LOCAL : NON_PRIORITISED_REMOTE;
    }

    public static RepoPriority valueOf(boolean prioritized) {
        return prioritized ? PRIORITISED_REAL : NON_PRIORITISED_REAL;
    }

    public static RepoPriority getRemote(boolean prioritized) {
        return prioritized ? PRIORITISED_REMOTE : NON_PRIORITISED_REMOTE;
    }

    public static RepoPriority getLocal(boolean prioritized) {
        return prioritized ? PRIORITISED_LOCAL : NON_PRIORITISED_LOCAL;
    }
}
