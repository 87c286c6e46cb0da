/*
 * Shared traversal for merging Go metadata from the members of a virtual repository. The
 * constructor resolves the virtual repository by key. getMergedResults then visits its resolved
 * local repositories before its resolved remote ones and calls the subclass's merge on each member
 * of Go type. Subclasses accumulate into mergedMetadata and signal success with status 200.
 * createGoRepo wraps a member key, the HTTP request and the virtual repository's
 * external-dependency patterns into the Repo object the Go handlers take.
 */
package org.talleto.addon.go.repo.merge;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.go.repomd.GoPackageWorkContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GoMetadataMerger<M> {
    private static final Logger log = LoggerFactory.getLogger(GoMetadataMerger.class);

    protected VirtualRepo virtualRepo;
    protected InternalRepositoryService repoService;
    protected PropertiesService propertiesService;

    /**
     * Package-private accumulator that subclasses set and fill inside merge. It is returned as is,
     * so it holds whatever the visited members left in it.
     */
    M mergedMetadata;

    GoMetadataMerger(InternalRepositoryService repoService, PropertiesService propertiesService, String virtualRepoKey) {
        this.repoService = repoService;
        this.propertiesService = propertiesService;
        // May be null when no virtual repository has this key, in which case getMergedResults
        // returns null.
        this.virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
    }

    @Nullable
    public M getMergedResults(boolean returnFirstFound) {
        if (virtualRepo == null) {
            return null;
        }
        // With returnFirstFound true, the first local member answering 200 ends the search and
        // remote members are never queried. With false, every local and remote Go member is
        // merged.
        if (getLocalResults(returnFirstFound)) {
            return mergedMetadata;
        }
        return getRemoteResults(returnFirstFound);
    }

    protected boolean getLocalResults(boolean returnFirstFound) {
        // Retrieve Virtual repo's versions
        for (LocalRepo localRepo : virtualRepo.getResolvedLocalRepos()) {
            // Members of other package types are skipped, so a mixed virtual repository only
            // consults its Go members.
            if (localRepo.getDescriptor().getType().equals(RepoType.Go)) {
                log.trace("Trying to fetch data from local repo {}", localRepo.getKey());
                Response mergeResult = merge(localRepo);
                // A status other than 200, such as 403 or 404, never stops the loop.
                if (200 == mergeResult.getStatus() && returnFirstFound) {
                    return true;
                }
            }
        }
        return false;
    }

    protected M getRemoteResults(boolean returnFirstFound) {
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.Go)) {
                log.trace("Trying to fetch data from remote repo {}", remoteRepo.getKey());
                Response mergeResult = merge(remoteRepo);
                if (200 == mergeResult.getStatus() && returnFirstFound) {
                    return mergedMetadata;
                }
            }
        }
        // Returned even when nothing was found, so callers receive the accumulator in whatever
        // state the visited members left it.
        return mergedMetadata;
    }

    protected abstract Response merge(RealRepo realRepo);

    Repo<GoWorkContext> createGoRepo(String repoKey, HttpServletRequest httpRequest) {

        RepoPath repoPath = RepoPathFactory.create(repoKey);
        GoPackageWorkContext workContext = new GoPackageWorkContext(repoPath, httpRequest, getExternalDependencyPatterns());

        return new ArtifactoryService(workContext, repoKey);
    }

    @Nullable
    private List<String> getExternalDependencyPatterns() {
        List<String> allowedPatterns = null;
        ExternalDependenciesConfig externalDependenciesConfig =
                Optional.ofNullable(virtualRepo.getDescriptor().getExternalDependencies())
                        .orElse(new ExternalDependenciesConfig());
        if (externalDependenciesConfig.isEnabled()) {
            allowedPatterns = externalDependenciesConfig.getPatterns();
        }
        return allowedPatterns;
    }
}
