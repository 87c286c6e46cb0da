package org.talleto.addon.rest.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.repo.RealRepo;
import org.talleto.repo.virtual.VirtualRepo;

/**
 * Helps search our repositories in restful resources.
 *
 */
public class RepoSearchHelper {
    /**
     * Returns a set of repo keys which are included the given virtual repo
     *
     * @param virtualRepo The virtual repo to look for its local and remote repo keys.
     * @return Returns a set of repo keys which are included the given virtual repo
     */
    public static Set<String> getLocalAndRemoteRepoKeysFromVirtual(VirtualRepo virtualRepo) {
        // A null virtual repo gives an empty set. Null repos are skipped, and duplicate keys
        // collapse into one entry.
        List<RealRepo> localAndRemote = Lists.newArrayList();

        if (virtualRepo != null) {
            localAndRemote.addAll(virtualRepo.getResolvedLocalRepos());
            localAndRemote.addAll(virtualRepo.getResolvedRemoteRepos());
        }

        return localAndRemote.stream()
                .map(input -> input != null ? input.getKey() : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Returns a set of repo keys which are included the given virtual repo from local and cache repos
     *
     * @param virtualRepo The virtual repo to look for its real repo keys.
     * @return Returns a set of repo keys which are included the given virtual repo from local and cache repos
     */
    public static Set<String> getRealRepoKeysFromVirtual(VirtualRepo virtualRepo) {
        // Same as the method above, but it draws from local-cache repos instead of remote ones, so
        // only repos that store artifacts are counted. The null handling is the same.
        List<RealRepo> localAndCache = Lists.newArrayList();

        if (virtualRepo != null) {
            localAndCache.addAll(virtualRepo.getResolvedLocalRepos());
            localAndCache.addAll(virtualRepo.getResolvedLocalCachedRepos());
        }

        return localAndCache.stream()
                .map(input -> input != null ? input.getKey() : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
