// Stand-in for the server core: how a virtual repository's member is asked: prioritised or not, local or remote.
package org.talleto.addon.common.utils;

public enum RepoPriority {
    PRIORITISED_LOCAL,
    PRIORITISED_REMOTE,
    NON_PRIORITISED_LOCAL,
    NON_PRIORITISED_REMOTE,
    PRIORITISED_REAL,
    NON_PRIORITISED_REAL;

    public static RepoPriority valueOf(boolean prioritized, boolean isLocal) {
        return prioritized ? isLocal ? PRIORITISED_LOCAL : PRIORITISED_REMOTE
                : isLocal ? NON_PRIORITISED_LOCAL : NON_PRIORITISED_REMOTE;
    }

    public static RepoPriority valueOf(boolean prioritized) {
        return prioritized ? PRIORITISED_REAL : NON_PRIORITISED_REAL;
    }
}
