// Stand-in for the server core: a virtual repository's members of one package type, locals before remotes, grouped by
// priority resolution (setting repo.<key>.priorityResolution); every group is there, maybe empty.
package org.talleto.addon.common.utils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.virtual.VirtualRepo;

public final class PriorityUtils {

    private PriorityUtils() {
    }

    /**
     * @param includeSource group by local/remote too (the four LOCAL/REMOTE keys), else the two REAL keys
     */
    public static <S extends Collection<RealRepo>> Map<RepoPriority, S> resolveRepos(VirtualRepo virtualRepo,
            boolean includeSource, RepoType type, Supplier<S> collection) {
        Map<RepoPriority, S> repos = new EnumMap<>(RepoPriority.class);
        for (RepoPriority priority : RepoPriority.values()) {
            repos.put(priority, collection.get());
        }
        Stream.of(virtualRepo.getResolvedLocalRepos(), virtualRepo.getResolvedRemoteRepos())
                .flatMap(Collection::stream)
                .map(repo -> (RealRepo) repo)
                .filter(repo -> type.equals(repo.getDescriptor().getType()))
                .forEach(repo -> repos.get(includeSource ? RepoPriority.valueOf(repo.isPriorityResolution(), repo.isLocal())
                        : RepoPriority.valueOf(repo.isPriorityResolution())).add(repo));
        return repos;
    }
}
