// Stand-in for the server core: the kind of a repository (local, remote, virtual, federated).
package org.talleto.repo;

public enum RepoDetailsType {
    LOCAL, REMOTE, VIRTUAL, FEDERATED;

    public String typeNameLowercase() {
        return name().toLowerCase();
    }
}
