/*
 * Fetches one Conan recipe or package file as an HTTP Response by trying each real repository
 * behind a virtual repository. The base class visits the repositories and calls merge for each
 * one. merge keeps a response whose status is in the success or redirect range. getMergedResults
 * turns an empty result into the response built by ConanUtils.buildNotFoundResponse, so callers
 * get a Response even when nothing matched.
 */
package org.talleto.addon.conan.rest.merger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.talleto.util.BasicHttpUtils;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanGetFileMerger extends ConanMetadataMerger<Response> {
    private final RepoWorkContext context;
    private final RepoService repoService;
    private final ConanPackageModel packageModel;
    private final HttpHeaders httpHeaders;
    /**
     * Only the local handler receives the servlet request. The remote handler is built without it.
     */
    private final HttpServletRequest servletRequest;
    private final boolean isRecipe;

    public ConanGetFileMerger(@NonNull RepoWorkContext context,
                              @NonNull RepoService repoService,
                              ConanPackageModel packageModel,
                              HttpServletRequest servletRequest,
                              HttpHeaders httpHeaders,
                              boolean isRecipe,
                              @NonNull ConanService conanService) {
        super(context, repoService, conanService);
        this.context = context;
        this.repoService = repoService;
        this.packageModel = packageModel;
        this.httpHeaders = httpHeaders;
        this.servletRequest = servletRequest;
        this.isRecipe = isRecipe;
    }

    /**
     * Runs the base search and ignores its return value. It reads mergedMetadata directly, which
     * stays null both when no repository matched and when the context held no virtual repository,
     * so both cases give the not-found response.
     */
    @Override
    public Response getMergedResults(boolean returnFirstFound) {
        super.getMergedResults(returnFirstFound);
        return mergedMetadata== null ? ConanUtils.buildNotFoundResponse() : mergedMetadata;
    }

    /**
     * A response outside the success or redirect range is dropped and does not replace an earlier
     * match. When every repository is visited, the last accepted response wins. A redirect counts
     * as found, so it ends the search when returnFirstFound is set.
     */
    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        Response response = getResponsePerType(realRepo, realRepoKey);
        boolean isSucceed = isInSuccessOrRedirectRangeResponseCode(response);
        if (isSucceed) {
            mergedMetadata = response;
            return true;
        }
        log.trace("Couldn't find Conan file in {}, continue to next repo", realRepoKey);

        return false;
    }

    /**
     * Package-private, unlike the other per-type lookups, so code in the same package can call it
     * directly. It returns null for a blacked-out repository, and merge rejects that.
     */
    Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        if (!realRepo.isBlackedOut()) {
            RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
            if (realRepo.isLocal()) {
                log.debug("{} is a local Conan repository, fetching file via local Conan handler", realRepoKey);
                ConanV2LocalRepoHandler localRepoHandler =
                        new ConanV2LocalRepoHandler(realRepoContext, repoService, httpHeaders, servletRequest);
                return isRecipe ? localRepoHandler.getRecipeFile(packageModel) : localRepoHandler.getPackageFile(packageModel);
            }

            log.debug("{} is a remote Conan repository, fetching file via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler =
                    new ConanV2RemoteRepoHandler(realRepoContext, repoService, httpHeaders);
            return isRecipe ? remoteRepoHandler.getRecipeFile(packageModel) : remoteRepoHandler.getPackageFile(packageModel);
        }
        return null;
    }

    /**
     * Guards against null first, so a blacked-out repository never reaches getStatus.
     */
    private boolean isInSuccessOrRedirectRangeResponseCode(Response response) {
        return response != null && BasicHttpUtils.isInSuccessOrRedirectResponseCodeRange(response.getStatus());
    }
}
