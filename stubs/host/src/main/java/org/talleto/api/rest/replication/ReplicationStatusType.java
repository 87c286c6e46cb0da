// Stand-in for the server core: the last-status values of a replication (the id as stored in its properties).
package org.talleto.api.rest.replication;

public enum ReplicationStatusType {
    OK("ok", "Completed Successfully"),
    ERROR("error", "Completed with Errors"),
    WARN("warn", "Completed with Warnings"),
    INCOMPLETE("inprogress", "In Progress or Incomplete"),
    INCONSISTENT("inconsistent", "Inconsistent"),
    NEVER_RUN("never", "Never Ran"),
    PARTIAL_FAILURE("partial", "Partially Failed"),
    UNKNOWN("unknown", "Unknown");

    private final String id;
    private final String displayName;

    ReplicationStatusType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The type of a stored id; UNKNOWN for an id none has.
     */
    public static ReplicationStatusType findTypeById(String id) {
        for (ReplicationStatusType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
