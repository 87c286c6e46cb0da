/*
 * Serves NuGet API calls for a virtual repository. Publish and delete go to a
 * NuGetLocalRepoHandler for the virtual repository's default deployment repository, with 400 when
 * none is set. Query calls go to NuPkgSearchRequestHandler with a context keyed by the virtual
 * repository. Download first checks the path pattern, then asks every resolved NuGet local
 * repository and after them every resolved NuGet remote repository. The first non-empty response
 * wins; failures collect in a status holder whose last error becomes the 404 message.
 */
package org.talleto.addon.nuget.repo;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.talleto.addon.nuget.repomd.NuGetArtifactoryService;
import org.talleto.addon.nuget.repomd.NuGetPackageWorkContext;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.rest.NuGetUriInfoWrapper;
import org.talleto.addon.nuget.search.NuPkgSearchRequestHandler;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.util.HttpUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetVirtualRepoHandler implements NuGetRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(NuGetVirtualRepoHandler.class);

    private String repoKey;

    private HttpServletRequest httpRequest;

    private UriInfo uriInfo;

    private HttpHeaders httpHeaders;

    private NuGetSearchParameters nuGetSearchParameters;

    /**
     * Internal service, needed for resolving virtual repositories and their local and remote
     * members.
     */
    private InternalRepositoryService repoService;


    public NuGetVirtualRepoHandler(String repoKey, HttpServletRequest httpRequest, UriInfo uriInfo,
            HttpHeaders httpHeaders) {
        this.repoKey = repoKey;
        this.httpRequest = httpRequest;
        this.uriInfo = uriInfo;
        this.httpHeaders = httpHeaders;
        this.nuGetSearchParameters = new NuGetSearchParameters(uriInfo.getQueryParameters(), ConstantValues.nuGetIgnoreIsLatestVersionFilter.getBoolean());
        repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    @Override
    public Response publish(String path, FormDataMultiPart formDataMultiPart) {
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        // Writes always land in the default deployment repository; a virtual repository without
        // one cannot accept them.
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            return Response.status(400).entity("This operation can only be performed on local repositories.").build();
        }
        // The local handler gets the HTTP method and a work context keyed by the deployment
        // repository, not by the virtual one.
        return new NuGetLocalRepoHandler(httpRequest.getMethod(), createNuGetRepoContext(defaultDeploymentRepo.getKey()), uriInfo, httpHeaders).publish(path, formDataMultiPart);
    }

    @Override
    public Response search() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).search();
    }

    @Override
    public Response searchCount() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).searchCount();
    }

    @Override
    public Response download(String id, String version) {
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        // The holder only keeps errors for the final message; each failure is also logged at debug
        // level by the helpers below.
        statusHolder.setActivateLogging(false);
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        // A missing virtual repository ends the call at once with a 404.
        if (virtualRepo == null) {
            String message = "Unable to find the virtual repository '" + repoKey + "'";
            log.warn(message);
            throw new NotFoundException(message);
        }
        // Rejected before any member is asked, with the same message as a package that was not
        // found.
        validateRepoPathPatternIsValid(id, version, virtualRepo);
        // Locals come before remotes, so a package held locally is served without contacting a
        // remote repository.
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        for (LocalRepo localRepo : resolvedLocalRepos) {
            // Members of other repository types are skipped.
            if(localRepo.getDescriptor().getType().equals(RepoType.NuGet)) {
                NuGetLocalRepoHandler handler =
                        new NuGetLocalRepoHandler(httpRequest.getMethod(), createNuGetRepoContext(localRepo.getKey()), uriInfo, httpHeaders);
                Response response = getResponse(id, version, localRepo.getKey(), handler, statusHolder);
                // The first response that HttpUtils reports as non-empty is returned at once, and
                // later members are not tried.
                if (responseNotEmpty(response)) {
                    return response;
                }
            }
        }
        // Each remote member gets its own NuGetRemoteRepoHandler, which looks up its services
        // again in its constructor.
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if(remoteRepo.getDescriptor().getType().equals(RepoType.NuGet)) {
                NuGetRemoteRepoHandler handler = new NuGetRemoteRepoHandler(remoteRepo.getKey(), httpRequest, uriInfo, httpHeaders);

                Response response = getResponse(id, version, remoteRepo.getKey(), handler, statusHolder);
                if (responseNotEmpty(response)) {
                    return response;
                }
            }
        }
        // No error is recorded when there are no NuGet repositories or all responses were empty
        if (statusHolder.getLastError() == null) {
            throw new NotFoundException(String.format("Unable to find package %s", id));
        }
        // Only the last recorded error is reported; e.g. if a local member fails and then a remote
        // member throws, the remote member's message is used.
        throw new NotFoundException(statusHolder.getLastError().getMessage());
    }

    private void validateRepoPathPatternIsValid(String id, String version, VirtualRepo virtualRepo) {
        // E.g. id "Foo" and version "1.2.0" are checked as the path "Foo/1.2.0" in the virtual
        // repository.
        String path = id + "/" + version;
        if (!virtualRepo.isPathPatternValid(virtualRepo.getRepoPath(path), path)) {
            throw new NotFoundException(String.format("Unable to find package %s", id));
        }
    }

    /**
     * Returns null when the handler throws one of the two caught exception types; its message is
     * recorded so the loop can move on to the next member. Other exceptions leave download
     * uncaught.
     */
    private Response getResponse(String id, String version, String repo, NuGetRepoHandler handler, BasicStatusHolder statusHolder) {
        Response response = null;
        try {
            // The status is checked only after the handler returns without throwing.
            response = handler.download(id, version);
            updateStatusHolderIfReturnedError(response, id, version, repo, statusHolder);
        } catch (RestException | AuthorizationRestException e) {
            statusHolder.error(e.getMessage(), log);
            log.debug("Could not download NuGet package: '" + id + "' version:'" + version + "' from repository: '" + repo + "', " + e.getMessage());
        }
        return response;
    }

    private void updateStatusHolderIfReturnedError(Response response, String id, String version, String repo, BasicStatusHolder statusHolder) {
        // An unsuccessful status records a generic message but the response is still returned, so
        // the caller decides whether it is used.
        if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
            String msg = "Could not download Nuget package: '" + id + "' version: '" + version + "'";
            statusHolder.error(msg, log);
            log.debug("Could not download NuGet package: '{}' version:'{}' from repository: '{}'", id, version, repo);
        }
    }

    @Override
    public Response delete(String id, String version) {
        // Delete is routed the same way as publish: to the default deployment repository or a 400.
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            return Response.status(400).entity("This operation can only be performed on local repositories.").build();
        }
        return new NuGetLocalRepoHandler(httpRequest.getMethod(), createNuGetRepoContext(defaultDeploymentRepo.getKey()), uriInfo, httpHeaders).delete(id, version);
    }

    @Override
    public Response findPackagesById() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).findPackagesById();
    }

    @Override
    public Response findPackagesByIdCount() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).findPackagesByIdCount();
    }

    @Override
    public Response packageEntry(String id) {
        return new NuPkgSearchRequestHandler(buildRequestContext()).packageEntry(id);
    }

    @Override
    public Response packages() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).packages();
    }

    @Override
    public Response packagesCount() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).packagesCount();
    }

    @Override
    public Response updates() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).updates();
    }

    @Override
    public Response updatesCount() {
        return new NuPkgSearchRequestHandler(buildRequestContext()).updatesCount();
    }

    private NuGetRequestContext buildRequestContext() {
        NuGetRequestContext context = new NuGetRequestContext();
        context.setRepoKey(repoKey);
        context.setUriInfo(new NuGetUriInfoWrapper(uriInfo));
        context.setRequest(httpRequest);
        context.setHttpHeaders(httpHeaders);
        context.setNuGetSearchParameters(nuGetSearchParameters);
        // The base URL uses the virtual key, so search results point back at the virtual
        // repository.
        context.setRequestBaseUrl(RestUtils.getRestApiUrl(httpRequest) + "/" + "nuget" + "/" + repoKey);
        return context;
    }

    /**
     * The parameter, not the field, gives the key: the work context is rooted at that repository's
     * root path and carries the current request.
     */
    Repo<NuGetWorkContext> createNuGetRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NuGetPackageWorkContext context = new NuGetPackageWorkContext(repoPath, httpRequest);
        return new NuGetArtifactoryService(context, repoKey);
    }

    private boolean responseNotEmpty(Response response) {
        return HttpUtils.isResponseNotEmpty(response);
    }
}
