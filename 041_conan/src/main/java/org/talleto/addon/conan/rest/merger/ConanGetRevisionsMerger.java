/*
 * Collects the recipe or package revisions from the real repositories behind a virtual repository
 * into one sorted list. The base class calls merge for each repository in priority order. The
 * first non-null list becomes mergedMetadata, and later lists add their revisions into its
 * SortedSet. getMergedResults falls back to the list from ConanUtils.createEmptyRevisionsList, so
 * callers never get null.
 */
package org.talleto.addon.conan.rest.merger;

import javax.ws.rs.core.HttpHeaders;

import java.util.SortedSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanGetRevisionsMerger extends ConanMetadataMerger<ConanRevisionsList> {

    private final ConanPackageModel packageModel;
    private final HttpHeaders httpHeaders;
    private final boolean isRecipe;
    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanGetRevisionsMerger(@NonNull RepoWorkContext context,
                                   @NonNull RepoService repoService,
                                   ConanPackageModel packageModel,
                                   HttpHeaders httpHeaders,
                                   boolean isRecipe,
                                   @NonNull ConanService conanService) {
        super(context, repoService, conanService);
        this.context = context;
        this.repoService = repoService;
        this.packageModel = packageModel;
        this.httpHeaders = httpHeaders;
        this.isRecipe = isRecipe;
    }

    /**
     * Reads mergedMetadata rather than the value super returns. The result is null both when no
     * repository answered and when the context had no virtual repository, and both cases get the
     * empty revisions list built for this packageModel and isRecipe.
     */
    @Override
    public ConanRevisionsList getMergedResults(boolean returnFirstFound) {
        super.getMergedResults(returnFirstFound);
        return mergedMetadata == null ? ConanUtils.createEmptyRevisionsList(packageModel, isRecipe) : mergedMetadata;

    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        ConanRevisionsList revisions = getRevisionsPerType(realRepo, realRepoKey);
        if (revisions != null) {
            mergeRevisions(revisions);
            return true;
        }
        log.trace("Couldn't find Conan revisions in {}, continue to next repo", realRepoKey);

        return false;
    }

    /**
     * This is a union and not a replacement. If A returns {r1, r2} and B returns {r2, r3}, the
     * result is {r1, r2, r3}, because revisions that compare equal under the set's ordering are
     * kept only once.
     */
    private void mergeRevisions(ConanRevisionsList revisions) {
        if (mergedMetadata == null) {
            mergedMetadata = revisions;
        } else {
            // Changes the set inside the first list object a handler returned in place. No copy is
            // made, so that object ends up holding the merged set.
            SortedSet<ConanRevision> currentRevisions = mergedMetadata.getRevisions();
            currentRevisions.addAll(revisions.getRevisions());
        }
    }

    /**
     * isRecipe picks getRevisions or getPackageRevisions. A blacked-out repository returns null
     * and adds nothing.
     */
    private ConanRevisionsList getRevisionsPerType(RealRepo realRepo, String realRepoKey) {
        if (!realRepo.isBlackedOut()) {
            RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
            if (realRepo.isLocal()) {
                log.debug("{} is a local Conan repository, fetching revisions via local Conan handler", realRepoKey);
                ConanV2LocalRepoHandler localRepoHandler =
                        new ConanV2LocalRepoHandler(realRepoContext, repoService, httpHeaders);
                return isRecipe ? localRepoHandler.getRevisions(packageModel) : localRepoHandler.getPackageRevisions(packageModel);
            }

            log.debug("{} is a remote Conan repository, fetching revisions via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler =
                    new ConanV2RemoteRepoHandler(realRepoContext, repoService, httpHeaders);
            return isRecipe ? remoteRepoHandler.getRevisions(packageModel) : remoteRepoHandler.getPackageRevisions(packageModel);
        }
        return null;
    }
}
