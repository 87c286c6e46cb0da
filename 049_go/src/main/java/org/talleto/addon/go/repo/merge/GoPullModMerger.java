/*
 * Fetches the mod file for one version of a Go module through the Go members of a virtual
 * repository. Unlike the other mergers, it does not combine results: merge stores the member's
 * response itself in mergedMetadata. Each later member that answers replaces the stored response,
 * unless the base loop stops at the first 200 when returnFirstFound is set.
 */
package org.talleto.addon.go.repo.merge;

import javax.ws.rs.core.Response;

import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoPullModMerger extends GoMetadataMerger<Response> {

    private static final Logger log = LoggerFactory.getLogger(GoPullModMerger.class);

    private String projectPath;
    private String version;
    private GoRequestContext context;
    private GoRemoteRepoHandler goRemoteRepoHandler;

    public GoPullModMerger(InternalRepositoryService repoService, PropertiesService propertiesService, String virtualRepoKey,
                           GoRemoteRepoHandler goRemoteRepoHandler, String projectPath, String version, GoRequestContext goRequestContext) {

        super(repoService, propertiesService, virtualRepoKey);
        context = goRequestContext;
        this.projectPath = projectPath;
        this.version = version;
        this.goRemoteRepoHandler = goRemoteRepoHandler;
    }

    @Override
    protected Response merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        try {
            // Pull the mod file from real repo
            Response response = getResponsePerType(realRepo, realRepoKey);
            // A blacked-out member, or a handler that returns nothing, gives 404 and leaves the
            // stored response untouched.
            if (response == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The handler's response is kept whatever its status. Only a status of 200 with
            // returnFirstFound set stops the base loop; otherwise a later member's response can
            // replace this one.
            mergedMetadata = response;
        } catch (RestException e) {
            if (e.getStatusCode() == 403) {
                // The 403 becomes the stored result, so a search that ends without a later
                // response returns 403 rather than null.
                mergedMetadata = Response.status(403).build();
                return mergedMetadata;
            }
            log.debug("Unable to get response for {}: ", realRepoKey, e);
            // Other REST errors are logged at debug level and leave the stored response unchanged.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return mergedMetadata;
    }

    private Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching mod file via local go handler", realRepoKey);
                // A new local handler is created for each call, while remote members go through
                // the injected remote handler.
                GoLocalRepoHandler goLocalRepoHandler = new GoLocalRepoHandler();
                response = goLocalRepoHandler.pullMod(createGoRepo(realRepoKey, context.httpRequest), projectPath, version, context);
            } else {
                log.debug("{} is a remote repository, fetching mod file via remote go handler", realRepoKey);
                response = goRemoteRepoHandler.pullMod(createGoRepo(realRepoKey, context.httpRequest), projectPath, version, context);
            }
        }
        return response;
    }
}
