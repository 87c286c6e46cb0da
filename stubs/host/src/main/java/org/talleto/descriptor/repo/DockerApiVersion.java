// Stand-in for the server core: the Docker registry API versions a repository serves.
package org.talleto.descriptor.repo;

public enum DockerApiVersion {
    V1, V2;

    public String getVal() {
        return name();
    }
}
