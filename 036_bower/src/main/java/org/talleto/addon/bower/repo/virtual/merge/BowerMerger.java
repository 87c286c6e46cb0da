package org.talleto.addon.bower.repo.virtual.merge;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.bower.repo.BowerRemoteRepoHandler;
import org.talleto.addon.bower.repomd.BowerPackageWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gets the results of a specific strategy and the requested repo to aggregate and return all search results
 */
@Component
public abstract class BowerMerger<M> {
    private static final Logger log = LoggerFactory.getLogger(BowerMerger.class);

    @Autowired
    protected InternalRepositoryService repoService;

    @Autowired
    protected BowerRemoteRepoHandler remoteHandler;

    /**
     * Returns null for an unknown virtual key. With findFirst, returns the first repo whose merge
     * does not throw, even if that result is null.
     */
    public M getMergedResult(String virtualRepoKey, boolean findFirst, BowerMergeContext context) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            return null;
        }
        M mergedResult = initMergedResult();

        // 1. iterate local
        final Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        // Locals are visited before remotes, so with findFirst a local hit wins over any remote
        // one.
        for (LocalRepo localRepo : resolvedLocalRepos) {
            // check if its a bower repo
            if (localRepo.getDescriptor().getType().equals(RepoType.Bower)) {
                try {
                    M repoResult = merge(localRepo, mergedResult, context);
                    if (findFirst) {
                        return repoResult;
                    }
                } catch (NotFoundException e) {
                    // NotFoundException only means this repo had no match; other exceptions
                    // propagate and abort the whole lookup.
                    log.trace(e.getMessage(), e);
                }
            }
        }

        // 2. iterate remote
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            // check if its a bower repo
            if (remoteRepo.getDescriptor().getType().equals(RepoType.Bower)) {
                try {
                    M repoResult = merge(remoteRepo, mergedResult, context);
                    if (findFirst) {
                        return repoResult;
                    }
                } catch (NotFoundException e) {
                    log.trace(e.getMessage(), e);
                }
            }
        }
        // If nothing mutated it, this is the initMergedResult value, for example null for
        // downloads or the not-found response for registration.
        return mergedResult;
    }

    /**
     * Create a repomd repo representation for the given repo key
     */
    protected Repo createBowerRepo(String repoKeyToSearch) {
        // The path points at the root of the repo key.
        RepoPath repoPath = RepoPathFactory.create(repoKeyToSearch);
        BowerPackageWorkContext bowerPackageWorkContext = new BowerPackageWorkContext(repoPath);
        return new ArtifactoryService(bowerPackageWorkContext, repoKeyToSearch);

    }

    /**
     * Initialize what the virtual will return for example a Map
     */
    protected abstract M initMergedResult();

    /**
     * On each real repo take the response and merge it to the mergedResponse (the object that will be return from the
     * virtual)
     */
    protected abstract M merge(RealRepo realRepo, M mergedResponse,
                               BowerMergeContext context);

    /**
     * Check that the response has an entity and an OK status
     */
    protected boolean responseNotEmpty(Response response) {
        // Only status 200 counts; a 201 or 304 with an entity is treated as empty.
        return response != null && response.getEntity() != null &&
                response.getStatus() == Response.Status.OK.getStatusCode();
    }

    /**
     * Conditionally add a package info to results. This will handle duplicate packages between repos and will choose to
     * take the one with the newer version.
     */
    protected void conditionalAddToResults(BowerPackageInfo packageInfo, Map<String, BowerPackageInfo> results) {
        String packageName = packageInfo.name;
        if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageInfo.url)) {
            // ignore empty packages
            return;
        }
        if (results.containsKey(packageName)) {
            // duplicate packages, take the newer package (compare versions)
            BowerPackageInfo duplicatePkg = results.get(packageName);
            // On equal versions the earlier entry is kept, so a local package beats a remote one
            // with the same version.
            if (duplicatePkg.compareTo(packageInfo) < 0) {
                // set the new package as result
                results.put(packageName, packageInfo);
            }
        } else {
            results.put(packageName, packageInfo);
        }
    }
}
