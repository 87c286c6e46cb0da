/*
 * Checks whether a Conan recipe or package file exists in any real repository behind a virtual
 * repository, and returns the handler's HTTP Response. The base class calls merge for each
 * repository. merge keeps a response only when its status counts as successful. getMergedResults
 * replaces an empty result with ConanUtils.buildNotFoundResponse.
 */
package org.talleto.addon.conan.rest.merger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.talleto.util.BasicHttpUtils;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanIsFileExistsMerger extends ConanMetadataMerger<Response> {
    private static final Logger log = LoggerFactory.getLogger(ConanIsFileExistsMerger.class);
    private final ConanPackageModel packageModel;
    private final HttpHeaders httpHeaders;
    private final boolean isRecipe;
    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanIsFileExistsMerger(@NonNull RepoWorkContext context,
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
     * The not-found response covers both cases where mergedMetadata stays null: no repository had
     * the file, or there was no virtual repository.
     */
    @Override
    public Response getMergedResults(boolean returnFirstFound) {
        super.getMergedResults(returnFirstFound);
        return mergedMetadata== null ? ConanUtils.buildNotFoundResponse() : mergedMetadata;
    }

    /**
     * The check is stricter than ConanGetFileMerger's, because a redirect status does not count
     * here. When every repository is visited, the last successful response is the one kept.
     */
    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        Response response = getResponsePerType(realRepo, realRepoKey);
        if (isFileFound(response)) {
            mergedMetadata = response;
            return true;
        }
        log.trace("Couldn't find Conan file in {}, continue to next repo", realRepoKey);

        return false;
    }

    /**
     * Instead of choosing between recipe and package methods, this passes isRecipe straight to the
     * handler's isFileExists.
     */
    private Response getResponsePerType(RealRepo realRepo, String repoKey) {
        if (!realRepo.isBlackedOut()) {
            RepoWorkContext realRepoContext = context.copyWithRepoKey(repoKey);
            if (realRepo.isLocal()) {
                log.debug("{} is a local Conan repository, checking file existence via local Conan handler", repoKey);
                ConanV2LocalRepoHandler localHandler =
                        new ConanV2LocalRepoHandler(realRepoContext, repoService, httpHeaders);

                return localHandler.isFileExists(packageModel, isRecipe);
            }

            log.debug("{} is a remote Conan repository, checking file existence via remote Conan handler", repoKey);
            ConanV2RemoteRepoHandler remoteHandler =
                    new ConanV2RemoteRepoHandler(realRepoContext, repoService, httpHeaders);

            return remoteHandler.isFileExists(packageModel, isRecipe);
        }

        return null;
    }

    /**
     * Returns false for null, so a blacked-out repository counts as not found.
     */
    private boolean isFileFound(Response response) {
        return response != null && BasicHttpUtils.isSuccessfulResponseCode(response.getStatus());
    }

}
