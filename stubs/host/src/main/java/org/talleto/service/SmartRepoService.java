// Stand-in for the server core: smart remote repositories (remotes whose content synchronisation is on).
package org.talleto.service;

import org.talleto.fs.RepoResource;

public interface SmartRepoService {

    boolean isSmartRepo(String repoKey);

    /**
     * Gives the cached file of the resource the properties its file has on the server the remote caches.
     */
    void updateProperties(RepoResource resource);
}
