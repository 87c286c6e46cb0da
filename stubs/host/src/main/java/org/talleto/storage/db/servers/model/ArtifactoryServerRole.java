// Stand-in for the server core: the role of a node in the servers table.
package org.talleto.storage.db.servers.model;

public enum ArtifactoryServerRole {
    PRIMARY, MEMBER, STANDALONE
}
