package org.talleto.addon.nuget.rest;

import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.nuget.InternalNuGetAddon;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.search.NuPkgSearchRequestHandler;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.TranslatedArtifactoryRequest;
import org.talleto.common.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.webapp.servlet.HttpArtifactoryRequest;
import org.talleto.webapp.servlet.HttpArtifactoryResponse;
import org.codehaus.mojo.versions.ordering.VersionComparator;
import org.codehaus.mojo.versions.ordering.VersionComparators;
import org.odata4j.core.ODataConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Performs the request handling logic for NuGet REST requests.
 */
@Component
public class NuGetRequestHelper {
    private static final Logger log = LoggerFactory.getLogger(NuGetRequestHelper.class);

    @Autowired
    private DownloadService downloadService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private InternalNuGetService nuGetService;

    /**
     * Handles OData service metadata requests for a NuGet repository.
     *
     * @param context The context of the NuGet request.
     * @return 200 OK with an OData service document if the repo is a valid NuGet repository.
     */
    public Response handleRootRequest(NuGetRequestContext context) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        // Any non-200 result from the check goes back unchanged: 404 for an unknown key, 400 for a
        // repository that isn't NuGet.
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // calculate and return the service document
        String baseUri = context.getRequestBaseUrl();
        // The service document is built from the request's base URL. The DataServiceVersion header
        // is added to every OData document response here.
        return Response.ok(nuGetService.getServiceDocumentEntity(baseUri), "application/xml;charset=utf-8")
                .header("DataServiceVersion", ODataConstants.DATA_SERVICE_VERSION_HEADER)
                .build();
    }

    /**
     * Handles $metadata requests for a NuGet repository.
     *
     * @param repoKey The requested repository key.
     * @return 200 OK with an OData document describing the existing NuGet entities.
     */
    public Response handleMetadataDescriptorRequest(@Nonnull String repoKey) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // return the metadata document
        return Response.ok(nuGetService.getMetadataEntity(), "application/xml;charset=utf-8")
                .header("DataServiceVersion", ODataConstants.DATA_SERVICE_VERSION_HEADER)
                .build();
    }

    /**
     * Handles requests for a specific NuPkg (/Packages, /Packages(), /Search() etc..).
     *
     * @param context   The context of the NuGet request.
     * @param titlePath The requested action/entity.
     * @return 200 OK with an OData feed/entity description in the response entity if successful.
     */
    public Response handlePackagesRequest(NuGetRequestContext context, String titlePath) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // request handling logic is done in another (smaller) class
        return new NuPkgSearchRequestHandler(context, titlePath).handlePackagesRequest();
    }

    /**
     * Handles requests for a single package entry.
     *
     * @param context   The context of the NuGet request.
     * @param id The requested entry key (e.g., "Id='NuGet.Core',Version='2.5.0'").
     * @return 200 OK with an OData feed/entity description in the response entity if successful.
     */
    public Response handlePackageEntryRequest(NuGetRequestContext context, String id) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // request handling logic is done in another (smaller) class
        return new NuPkgSearchRequestHandler(context, null).handlePackageEntryRequest(id);
    }

    /**
     * Handles a Search requests for a specific NuPkg.
     *
     * @param context   The context of the NuGet request.
     * @param searchTerm The search term value.
     * @return 200 OK with an OData feed/entity description in the response entity if successful.
     */
    public Response handleSearchRequest(NuGetRequestContext context, String searchTerm) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // request handling logic is done in another (smaller) class
        return new NuPkgSearchRequestHandler(context, searchTerm).handleSearchRequest();
    }

    /**
     * Handles a GetUpdates requests for a specific NuPkg.
     *
     * @param context   The context of the NuGet request.
     * @param pkgIds The package id values.
     * @return 200 OK with an OData feed/entity description in the response entity if successful.
     */
    public Response handleGetUpdatesRequest(NuGetRequestContext context, String pkgIds) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // request handling logic is done in another (smaller) class
        return new NuPkgSearchRequestHandler(context, pkgIds).handleGetUpdatesRequest();
    }

    /**
     * Handles a FindPackagesById request for NuPkgs with specific ids.
     *
     * @param context   The context of the NuGet request.
     * @return 200 OK with an OData feed/entity description in the response entity if successful.
     */
    public Response handleFindPackagesByIdRequest(NuGetRequestContext context) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(context.getRepoKey(), false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // request handling logic is done in another (smaller) class
        return new NuPkgSearchRequestHandler(context, null).handleFindPackagesByIdRequest();
    }

    /**
     * Handles download requests for a specific NuPkg (.nupkg file).
     *
     * @param req            Request
     * @param servResp       Servlet Response
     * @param repoKey        The requested repository key.
     * @param packageId      The requested NuPkg package id (e.g., "NuGet.Core").
     * @param packageVersion The requested NuPkg package version (e.g., "2.5.0").
     * @return The download status response, or null if the download service returned no response.
     */
    @Nullable
    public Response handleDownloadRequest(HttpServletRequest req, @Nonnull HttpServletResponse servResp,
            @Nonnull String repoKey, @Nonnull String packageId, @Nonnull String packageVersion) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // handle the download
        ResponseCtx downloadResponse =
                nuGetService.handleDownloadRequest(req, servResp, repoKey, packageId, packageVersion);
        // A null service result is passed through as null rather than as a Response, so callers
        // must accept a null return.
        if( downloadResponse == null ) {
            return null;
        }
        else {
            // Copies only the status and message from the service result into the JAX-RS response.
            return Response.status(downloadResponse.getStatus()).entity(downloadResponse.getMessage()).build();
        }
    }

    /**
     * Returns 200 with the id list from the service as the entity. Any NuGet repository type is
     * accepted.
     */
    public Response handlePackageIdsRequest(String repoKey, String searchTerm, boolean includePrerelease) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // Get and return the list
        List<String> packageIds = nuGetService.handlePackageIdsRequest(repoKey, searchTerm, includePrerelease);

        return Response.status(Response.Status.OK).entity(packageIds).build();
    }

    /**
     * Returns 200 with the package's versions, sorted in ascending version order.
     */
    public Response handlePackageVersionsRequest(String repoKey, String packageId, boolean includePrerelease) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // Get and return the list
        List<String> packageVersions = nuGetService.handlePackageVersionsRequest(repoKey, packageId,
                includePrerelease);

        // Sort them by version
        VersionComparator vc = VersionComparators.getVersionComparator("numeric");
        // The sort runs in place, so the service must return a modifiable list. The "numeric"
        // comparator compares numeric parts as numbers, so "2.9.0" sorts before "2.10.0", unlike a
        // string sort.
        Collections.sort(packageVersions, vc);

        return Response.status(Response.Status.OK).entity(packageVersions).build();
    }

    /**
     * Handles DELETE requests on a local repository (Artifactory REST API).
     *
     * @param repoKey        The requested repository key.
     * @param packageId      The id of the NuPkg package to delete.
     * @param packageVersion The version of the NuPkg package to delete.
     * @return 200 OK if the package was found and deleted successfully.
     */
    public Response handleDeleteRequest(@Nonnull String repoKey, @Nonnull String packageId,
            @Nonnull String packageVersion) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, true);
        // The check ran with localOnly set, so a non-local NuGet repository gets 400 here before
        // any lookup.
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // locate the NuPkg to delete by id and version
        RepoPath packageRepoPath = nuGetService.findPackageInLocalOrCacheRepo(repoKey, packageId, packageVersion);
        // A missing package gives 404 with the id, version and repository key in the message.
        if (packageRepoPath == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find NuPkg '" + packageId + "-" +
                    packageVersion + "' in the repository '" + repoKey + "'.").build();
        }

        // perform the undeploy
        BasicStatusHolder statusHolder = repositoryService.undeploy(packageRepoPath);
        // Undeploy failures keep the status code and message from the status holder.
        if (statusHolder.isError()) {
            return Response.status(statusHolder.getStatusCode()).entity(statusHolder.getStatusMsg()).build();
        }

        // successfully removed
        return Response.ok().entity("Successfully removed '" + packageRepoPath + "'").build();
    }

    /**
     * Handles PUT requests on a local repository (NuPkg push request).
     *
     * @param repoPath The repo path to publish to, containing the repository key and possibly the package id header.
     * @param content  The contents of the multipart PUT request.
     * @return 201 CREATED if the package was published successfully.
     */
    public Response handlePublishRequest(RepoPath repoPath, @Nonnull FormDataMultiPart content) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoPath.getRepoKey(), true);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // get the binary content
        FormDataBodyPart packagesBodyPart = content.getField("package");
        // The multipart form must have a "package" field. Without it the request is rejected with
        // 400 before anything is read.
        if (packagesBodyPart == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Unable to find 'package' " +
                    "field in request form data.").build();
        }
        // The package is fully buffered in memory because the same bytes are read twice: once to
        // parse the spec, once to deploy.
        byte[] packageBytes = packagesBodyPart.getValueAs(byte[].class);

        // attach the package file name to the repo path
        try {
            // Replaces repoPath with the deployment path derived from the package's spec. Read
            // failures map to 500. An IllegalArgumentException maps to 400 with its own message.
            repoPath = nuGetService.assembleDeploymentRepoPathFromNuPkgSpec(repoPath, packageBytes);
        } catch (IOException ioe) {
            String errorMessage = "An error occurred while location the NuSpec file from the NuPkg to deploy: " + ioe
                    .getMessage();
            // The short message is always logged. The stack trace is logged only at debug level.
            log.error(errorMessage);
            if (log.isDebugEnabled()) {
                log.debug("An error occurred while location the NuSpec file from the NuPkg to deploy.", ioe);
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMessage).build();
        } catch (IllegalArgumentException iae) {
            return Response.status(Response.Status.BAD_REQUEST).entity(iae.getMessage()).build();
        }

        // deploy the file as an artifact
        StatusHolder deploymentStatus = repositoryService.deploy(repoPath, new ByteArrayInputStream(packageBytes));

        // Deployment failures keep the status code and message from the status holder.
        if (deploymentStatus.isError()) {
            return Response.status(deploymentStatus.getStatusCode()).entity(deploymentStatus.getStatusMsg()).build();
        }

        // A successful deploy answers 201 with the final deployment path.
        return Response.status(Response.Status.CREATED).entity("Successfully published NuPkg to: " +
                repoPath).build();
    }

    /**
     * Starts an asynchronous reindex on any NuGet repository type and answers 202 right away,
     * before the reindex finishes.
     */
    public Response handleReindex(String repoKey) {
        // verify the repository
        Response repositoryValidityResponse = verifyValidRepository(repoKey, false);
        if (Response.Status.OK.getStatusCode() != repositoryValidityResponse.getStatus()) {
            return repositoryValidityResponse;
        }

        // Get the addon
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        // The addon is looked up from the application context on each call rather than injected.
        InternalNuGetAddon internalNuGetAddon = addonsManager.addonByType(InternalNuGetAddon.class);
        internalNuGetAddon.requestAsyncReindexNuPkgs(repoKey);

        // return the accepted status - the status indicates the reindex sequence *was* started and not complete.
        String message = "NuGet reindex calculation for repository '" + repoKey + "' accepted.";
        return Response.status(Response.Status.ACCEPTED).entity(message).build();
    }

    /**
     * Performs basic repository validity checks based on it's existence, type and maybe locality. If the returned
     * status is OK, the repository is of valid NuGet type and it supports the operation.
     *
     * @param repoKey    The requested repository key.
     * @param localOnly True if the requested operation should only be performed on local repositories. False if
     *                  any repository type is allowed.
     * @return The appropriate response, based on the validity checks, as a generic Response object.
     */
    private Response verifyValidRepository(String repoKey, boolean localOnly) {
        // find the repository
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo != null) {
            // make sure it's a NuGet repo
            if (!(repo.getDescriptor().getType().equals(RepoType.NuGet))) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Repository '" + repoKey + "' doesn't handle NuGet requests.").build();
            }

            // validate the repository type
            if (localOnly) {
                if (repo.isLocal()) {
                    // Reached only for a local NuGet repository when localOnly is true.
                    return Response.ok().build();
                } else {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity("This operation can only be performed on local repositories.").build();
                }
            } else {
                // Without localOnly, any NuGet repository passes, whatever its locality.
                return Response.ok().build();
            }
        } else {
            // repository not found
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find repository '" +
                    repoKey + "'.").build();
        }
    }

    /**
     * Handle a download request for NuGet specific artifacts.
     */
    public Response download(String repoKey, String path, HttpServletRequest req, HttpServletResponse servResp) {
        // Only IOException is caught, and it becomes a 500 with no body. Other exceptions
        // propagate.
        try {
            RepoPath repopath = RepoPathFactory.create(repoKey, path);
            log.debug("downloading [{}] {}", req.getMethod(), repopath);
            // The body has already been written to servResp by the download service. Only its
            // status is copied into the returned Response.
            HttpArtifactoryResponse artifactoryResponse = processDownload(repoKey, path, req, servResp, downloadService);
            return Response.status(artifactoryResponse.getStatus()).build();
        } catch (IOException e) {
            log.error("Could not retrieve " + repoKey + "/" + path + " [got " + e.getMessage() + "]", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private HttpArtifactoryResponse processDownload(String repoKey, String path, HttpServletRequest req,
            HttpServletResponse servResp,
            DownloadService downloadService) throws IOException {
        RepoPath repoPath = new RepoPathImpl(repoKey, path);
        // The download service receives the repository path built from repoKey and path, paired
        // with the original servlet request.
        ArtifactoryRequest request = new TranslatedArtifactoryRequest(repoPath, new HttpArtifactoryRequest(req));
        HttpArtifactoryResponse response = new HttpArtifactoryResponse(servResp);
        downloadService.process(request, response);
        // Flushing commits whatever the download service wrote to the servlet response before the
        // status is read and returned.
        servResp.flushBuffer();
        return response;
    }
}
