/*
 * Finds the Conan file list for one recipe or package by asking the real repositories behind a
 * virtual repository in turn. The base class's getMergedResults visits the repositories and calls
 * merge for each one. merge uses getFileListPerType to pick a local or remote handler for the
 * repository and store any list it returns. Only the isRecipe flag chooses between the recipe and
 * package calls.
 */
package org.talleto.addon.conan.rest.merger;

import javax.ws.rs.core.HttpHeaders;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanGetFileListMerger extends ConanMetadataMerger<ConanFileList> {
    /**
     * Kept here because the base class does not store the context; each repository gets its own
     * copy of it.
     */
    private final RepoWorkContext context;
    private final RepoService repoService;
    private final ConanPackageModel packageModel;
    private final HttpHeaders httpHeaders;
    /**
     * True selects the recipe file list calls on the handlers, and false selects the package file
     * list calls.
     */
    private final boolean isRecipe;

    public ConanGetFileListMerger(@NonNull RepoWorkContext context,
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
     * Each non-null list replaces mergedMetadata outright, with no merging. When every repository
     * is visited, the last one that returns a list wins: if A and B both return lists, the result
     * is B's.
     */
    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        ConanFileList conanFileList = getFileListPerType(realRepo, realRepoKey);
        if (conanFileList != null) {
            mergedMetadata = conanFileList;
            return true;
        }
        log.trace("Couldn't find Conan file list in {}, continue to next repo", realRepoKey);

        return false;
    }

    /**
     * A blacked-out repository yields null, so merge treats it the same as a repository that has
     * no list.
     */
    private ConanFileList getFileListPerType(RealRepo realRepo, String realRepoKey) {
        if (!realRepo.isBlackedOut()) {
            // Keys the copied context to this repository, so the handler works against it rather
            // than the virtual repository.
            RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
            if (realRepo.isLocal()) {
                log.debug("{} is a local Conan repository, fetching file list via local Conan handler", realRepoKey);
                ConanV2LocalRepoHandler localRepoHandler =
                        new ConanV2LocalRepoHandler(realRepoContext, repoService, httpHeaders);
                return isRecipe ? localRepoHandler.getRecipeFileList(packageModel) : localRepoHandler.getPackageFileList(packageModel);
            }

            log.debug("{} is a remote Conan repository, fetching file list via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler =
                    new ConanV2RemoteRepoHandler(realRepoContext, repoService, httpHeaders);
            return isRecipe ? remoteRepoHandler.getRecipeFileList(packageModel) : remoteRepoHandler.getPackageFileList(packageModel);
        }
        return null;
    }
}
