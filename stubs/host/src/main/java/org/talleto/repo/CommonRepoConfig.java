// Stand-in for the server core: what every repository configuration the REST API answers has.
package org.talleto.repo;

public interface CommonRepoConfig {

    String getKey();

    /**
     * The kind: local, remote or virtual.
     */
    String getType();
}
