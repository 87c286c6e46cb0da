/*
 * Searches the real repositories behind a virtual repository in priority order and builds one
 * result of type M through the subclass's merge. The virtual repository comes from the
 * VIRTUAL_REPO_PARAM entry of the context. The prioritised local and remote repositories are tried
 * first. The non-prioritised ones are tried only if that pass left mergedMetadata null. Each merge
 * call reads and writes mergedMetadata, so one instance serves one lookup.
 */
package org.talleto.addon.conan.rest.merger;

import javax.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.common.utils.PriorityUtils;
import org.talleto.addon.common.utils.RepoPriority;
import org.talleto.addon.conan.indexer.ConanIndexWorkItem;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public abstract class ConanMetadataMerger<M> {

    /**
     * This is null when the context lacks the parameter. In that case getMergedResults returns
     * null before it visits any repository.
     */
    protected VirtualRepo virtualRepo;
    private final RepoService repoService;
    private final ConanService conanService;
    /**
     * Holds the state shared by this class and its subclasses. Nothing here ever clears it, so
     * calling getMergedResults again starts from the previous result.
     */
    M mergedMetadata;

    ConanMetadataMerger(RepoWorkContext context,
                        @NonNull RepoService repoService,
                        @NonNull ConanService conanService) {
        virtualRepo = (VirtualRepo) context.getParam("VIRTUAL_REPO_PARAM");
        this.repoService = repoService;
        this.conanService = conanService;
    }

    /**
     * The second pass depends on mergedMetadata and not on the return value of processMetaData. A
     * match in the first pass therefore skips the non-prioritised repositories whether or not
     * returnFirstFound is set.
     */
    @Nullable
    public M getMergedResults(boolean returnFirstFound) {
        if (virtualRepo == null) {
            return null;
        }
        Map<RepoPriority, Set<RealRepo>> realRepos = PriorityUtils.resolveRepos(virtualRepo, true, RepoType.Conan, LinkedHashSet::new);

        List<RepoPriority> priorities = List.of(RepoPriority.PRIORITISED_LOCAL, RepoPriority.PRIORITISED_REMOTE);
        processMetaData(returnFirstFound, realRepos, priorities);

        if (mergedMetadata == null) {
            //in case we didn't find the expected file in local or remote repos we check against rest of repos
            priorities = List.of(RepoPriority.NON_PRIORITISED_LOCAL, RepoPriority.NON_PRIORITISED_REMOTE);
            processMetaData(returnFirstFound, realRepos, priorities);
        }
        return mergedMetadata;
    }

    /**
     * With returnFirstFound, the first merge that returns true ends this pass only. Without it,
     * every repository in the listed priorities is visited, and the subclass decides how later
     * results combine.
     */
    private M processMetaData(boolean returnFirstFound, Map<RepoPriority, Set<RealRepo>> realRepos, List<RepoPriority> priorities) {
        for (RepoPriority priority : priorities) {
            for (RealRepo repo : realRepos.get(priority)) {
                log.trace("Trying to fetch data from repo {}", repo.getKey());
                try {
                    boolean mergeResult = merge(repo);
                    if (mergeResult && returnFirstFound) {
                        return mergedMetadata;
                    }
                } catch (Exception e) {
                    log.warn("Could not download to '{}': {}", repo.getKey(), e.getMessage());
                    log.debug("Could not download to '{}'", repo.getKey(), e);
                }
            }
        }
        return mergedMetadata;
    }

    /**
     * For a local repository that lacks the .conan/packages.ref.json index, this asks conanService
     * to build the index for that repository key. Remote repositories are never reindexed here.
     */
    protected void runReindexIfNeeded(RealRepo repo) {
        if (repo.isLocal() && !repoService.exists(repo.getKey(), ".conan/packages.ref.json")) {
            log.debug("Index {} doesn't exist. Building it from the scratch for repository: {}", ".conan/packages.ref.json", repo);
            conanService.executeSyncPackagesIndex(new ConanIndexWorkItem(repo.getKey()));
        }
    }

    /**
     * Returns true when this repository gave a usable result that was folded into mergedMetadata,
     * and false to move on to the next repository.
     */
    protected abstract boolean merge(RealRepo repo);
}
