/*
 * Resolves a file download through a virtual Bower repo by asking one real repo at a time for the
 * path in the context. Each repo either yields an OK response with an entity or throws
 * NotFoundException, which the base loop catches before moving to the next repo, so with findFirst
 * the first local, then remote, repo to answer wins.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import javax.ws.rs.core.Response;

import org.talleto.repo.RealRepo;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.springframework.stereotype.Component;

/**
 * Gets a bower.json or a tarball download redirect request for a package name and a path, and return the required
 * Response
 */
@Component
public class BowerDownloadMerger extends BowerMerger<Response> {

    @Override
    protected Response initMergedResult() {
        // There is no default answer: if every repo throws, getMergedResult finishes its loops and
        // returns this null.
        return null;
    }

    @Override
    protected Response merge(RealRepo realRepo, Response mergedResponse, BowerMergeContext context) {
        String repoKey = realRepo.getKey();
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                BowerLocalRepoHandler localHandler = new BowerLocalRepoHandler();
                response = localHandler.download(createBowerRepo(repoKey), context.filepath, context.requestContext);
            } else {
                response = remoteHandler.download(createBowerRepo(repoKey), context.filepath, context.requestContext);
            }
        }
        if (responseNotEmpty(response)) {
            return response;
        } else {
            throw new NotFoundException("Unable to find '" + context.refName + "'");
        }
    }
}
