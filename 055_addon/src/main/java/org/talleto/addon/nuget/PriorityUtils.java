package org.talleto.addon.nuget;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.virtual.VirtualRepo;

@UtilityClass
public final class PriorityUtils {

    /**
     * Returns map of resolved NuGet real repos for a given virtual repo
     * grouped by priority resolution flags of each real repo.
     * Values in the map keep the order of local repos followed by remote repos.
     *
     * @param vrepo         given virtual repo which must not be null
     * @param includeSource whether to also group by local/remote type
     * @return grouped map of real repos
     */
    public static Map<RepoPriority, LinkedList<RealRepo>> resolveRepos(VirtualRepo vrepo, boolean includeSource) {
        // Locals are streamed before remotes, and each group is a LinkedList filled in stream
        // order, so that order holds within every group. Only NuGet repos are kept. A priority
        // with no repos gets no key, and key order is not guaranteed.
        return Stream.of(vrepo.getResolvedLocalRepos(), vrepo.getResolvedRemoteRepos())
                .flatMap(Collection::stream)
                .map(l -> l)
                .filter(repo -> RepoType.NuGet.equals(repo.getDescriptor().getType()))
                .collect(Collectors.groupingBy(
                        repo -> repoByPriority(includeSource, repo),
                        Collectors.toCollection(LinkedList::new)
                ));
    }

    /**
     * Returns list of resolved NuGet real repos contained in a given virtual repo.
     * Repos flagged for priority resolution go first.
     *
     * @param vrepo given virtual repo which must not be null
     * @return sorted real repos list
     */
    public static List<RealRepo> getRepositoriesOrderedByPriority(VirtualRepo vrepo) {
        return Stream.of(vrepo.getResolvedLocalRepos(), vrepo.getResolvedRemoteRepos())
                .flatMap(Collection::stream)
                .filter(repo -> repo.getDescriptor().getType().equals(RepoType.NuGet))
                .sorted((a, b) -> Boolean.compare(b.isPriorityResolution(), a.isPriorityResolution()))
                .collect(Collectors.toList());
    }

    private static RepoPriority repoByPriority(boolean includeSource, RealRepo repo) {
        // With includeSource the four LOCAL/REMOTE keys are used; otherwise only PRIORITISED_REAL
        // and NON_PRIORITISED_REAL.
        return includeSource
                ? RepoPriority.valueOf(repo.isPriorityResolution(), repo.isLocal())
                : RepoPriority.valueOf(repo.isPriorityResolution());
    }
}
