/*
 * Finds the latest recipe or package revision across the real repositories behind a virtual
 * repository. The base class calls merge for each repository in priority order. merge asks a local
 * or remote handler for that repository's revision and folds any result into mergedMetadata
 * through mergeRevision. Across repositories, the kept value is the one that sorts first under
 * ConanRevision's natural ordering.
 */
package org.talleto.addon.conan.rest.merger;

import com.google.common.collect.Lists;

import javax.ws.rs.core.HttpHeaders;

import java.util.SortedSet;
import java.util.TreeSet;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanGetLatestRevisionMerger extends ConanMetadataMerger<ConanRevision> {
    private final ConanPackageModel packageModel;
    private final HttpHeaders httpHeaders;
    private final boolean isRecipe;
    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanGetLatestRevisionMerger(@NonNull RepoWorkContext context,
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
     * A null revision, either from a blacked-out repository or from the handler, leaves the
     * current result alone. With returnFirstFound set, the first repository that returns a
     * revision decides the result and mergeRevision never compares.
     */
    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        ConanRevision revision = getRevisionPerType(realRepo, realRepoKey);
        if (revision != null) {
            mergeRevision(revision);
            return true;
        }
        log.trace("Couldn't find Conan latest revision in {}, continue to next repo", realRepoKey);

        return false;
    }

    /**
     * TreeSet orders the pair by ConanRevision's compareTo. If repository A gave r1 and repository
     * B gave r2, the result is whichever compares lower. If the two compare equal, the set keeps
     * the element added first, which is the existing mergedMetadata. Only two elements are ever
     * compared at a time, so the result is a running minimum over all repositories.
     */
    private void mergeRevision(ConanRevision revision) {
        if (mergedMetadata == null) {
            mergedMetadata = revision;
        } else {
            // keep the revision that sorts first among the two
            SortedSet<ConanRevision> revisions = new TreeSet<>(Lists.newArrayList(mergedMetadata, revision));
            mergedMetadata = revisions.first();
        }
    }

    /**
     * Uses the same local or remote dispatch as the other mergers. A blacked-out repository gives
     * null instead of calling any handler.
     */
    private ConanRevision getRevisionPerType(RealRepo realRepo, String realRepoKey) {
        if (!realRepo.isBlackedOut()) {
            RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
            if (realRepo.isLocal()) {
                log.debug("{} is a local Conan repository, fetching latest revision via local Conan handler", realRepoKey);
                ConanV2LocalRepoHandler localRepoHandler =
                        new ConanV2LocalRepoHandler(realRepoContext, repoService, httpHeaders);
                return isRecipe ? localRepoHandler.getRecipeLatestRevision(packageModel) : localRepoHandler.getPackageLatestRevision(packageModel);
            }

            log.debug("{} is a remote Conan repository, fetching latest revision via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler =
                    new ConanV2RemoteRepoHandler(realRepoContext, repoService, httpHeaders);
            return isRecipe ? remoteRepoHandler.getRecipeLatestRevision(packageModel) : remoteRepoHandler.getPackageLatestRevision(packageModel);
        }
        return null;
    }
}
