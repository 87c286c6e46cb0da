/*
 * Answers a Go version-info request for one package and version by querying a single real
 * repository of the virtual repo per merge call. merge routes the repository to the local or
 * remote handler through getResponsePerType and records the handler's answer, or a 403, in the
 * inherited mergedMetadata field; other failures come back as a 404. The package name, version and
 * request context are fixed at construction and shared by every call.
 */
package org.talleto.addon.go.repo.merge;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RealRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoVersionInfoMerger extends GoMetadataMerger<javax.ws.rs.core.Response> {
    private static final Logger log = LoggerFactory.getLogger(GoVersionInfoMerger.class);

    private String packageName;
    private String version;
    private GoRequestContext context;
    private GoRemoteRepoHandler goRemoteRepoHandler;

    public GoVersionInfoMerger(InternalRepositoryService repoService, PropertiesService propertiesService,
            String virtualRepoKey, GoRemoteRepoHandler goRemoteRepoHandler, String projectName, String version,
            GoRequestContext goRequestContext) {

        super(repoService, propertiesService, virtualRepoKey);

        this.context = goRequestContext;
        // The projectName argument is kept as packageName and passed unchanged as the name to both
        // handlers.
        this.packageName = projectName;
        this.version = version;
        this.goRemoteRepoHandler = goRemoteRepoHandler;
    }

    @Override
    protected javax.ws.rs.core.Response merge(RealRepo realRepo) {
        Response response;
        String realRepoKey = realRepo.getKey();

        try {
            response = getResponsePerType(realRepo, realRepoKey);
        } catch (RestException e) {
            // Only a 403 is recorded in mergedMetadata, so an access denial stays the merged
            // result; any other RestException yields a 404 and leaves mergedMetadata as it was.
            if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                mergedMetadata = Response.status(HttpStatus.SC_FORBIDDEN).build();
                return mergedMetadata;
            }
            log.debug("Unable to get response for {}: ", realRepoKey, e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (response == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Any non-null handler response, whatever its status, replaces the previously merged
        // result.
        mergedMetadata = response;
        return mergedMetadata;
    }

    /**
     * Returns null for a blacked-out repo, which merge answers with a 404.
     */
    private Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            // Local repos get a new GoLocalRepoHandler on each call, while remote repos use the
            // injected handler; both receive a Go repo built from the key and the context's HTTP
            // request.
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching metadata via local go handler", realRepoKey);
                // Use local go handler
                response = new GoLocalRepoHandler()
                        .versionInfo(createGoRepo(realRepoKey, context.httpRequest), packageName, version, context);
            } else {
                log.debug("{} is a remote repository, fetching metadata via remote go handler", realRepoKey);
                // Use remote go handler
                Repo<GoWorkContext> repo = createGoRepo(realRepoKey, context.httpRequest);
                response = goRemoteRepoHandler.versionInfo(repo, packageName, version, context);
            }
        }
        return response;
    }

}
