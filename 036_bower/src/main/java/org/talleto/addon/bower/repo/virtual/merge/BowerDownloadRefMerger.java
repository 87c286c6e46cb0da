/*
 * Resolves a download of a git ref (a branch or tag) of a package through a virtual Bower repo.
 * Each merge call queries one real repo with the org, repo and ref name from the context. On
 * success it returns that repo's response; otherwise it throws NotFoundException, so the base loop
 * tries the next repo.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.repo.RealRepo;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.springframework.stereotype.Component;

/**
 * Gets a download request for a git ref of a package, and return the required Response
 */
@Component
public class BowerDownloadRefMerger extends BowerMerger<Response> {

    @Override
    protected Response initMergedResult() {
        // If no repo answers, getMergedResult falls through its loops and returns this null.
        return null;
    }

    @Override
    protected Response merge(RealRepo realRepo, Response mergedResponse, BowerMergeContext context) {
        String repoKey = realRepo.getKey();
        Response response = null;
        // The headers stay null when the context carries no request context, and are passed to the
        // handler as null.
        HttpHeaders httpHeaders = null;
        if (context.requestContext != null){
            httpHeaders = context.requestContext.httpHeaders;
        }
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                BowerLocalRepoHandler localHandler = new BowerLocalRepoHandler();
                response = localHandler.downloadTag(createBowerRepo(repoKey), httpHeaders,
                        context.gitOrg, context.gitRepo, context.refName);
            } else {
                response = remoteHandler.downloadTag(createBowerRepo(repoKey), httpHeaders,
                        context.gitOrg, context.gitRepo, context.refName);
            }
        }
        if (responseNotEmpty(response)) {
            return response;
        } else {
            throw new NotFoundException("Unable to find '" + context.refName + "'");
        }
    }
}
