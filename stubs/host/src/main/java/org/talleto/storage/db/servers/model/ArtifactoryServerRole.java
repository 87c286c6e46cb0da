// Stand-in for the server core: the role of a node in the servers table.
package org.talleto.storage.db.servers.model;

public enum ArtifactoryServerRole {
    PRIMARY, MEMBER, STANDALONE;

    /**
     * The name as shown to users, e.g. "Running".
     */
    public String getPrettyName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
