/*
 * Serves NuGet API calls for a remote repository. Publish and delete are refused with 400. Each
 * query call builds a fresh request context and hands it to NuPkgSearchRequestHandler. Download
 * works out the package path and an alternative URL from the repository's NuGet configuration,
 * then passes both to a NuGetPackageDownloader built for this request. All services are fetched
 * from ContextHelper in the constructor, so an instance serves a single request and is also
 * created per member by the virtual handler.
 */
package org.talleto.addon.nuget.repo;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.common.NuGetPackageDownloader;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.rest.NuGetUriInfoWrapper;
import org.talleto.addon.nuget.search.NuPkgSearchRequestHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.NuGetConfiguration;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetRemoteRepoHandler implements NuGetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(NuGetRemoteRepoHandler.class);

    /**
     * Key of the remote repository; it names the package path, the configuration lookup and the
     * search base URL.
     */
    private String repoKey;

    private HttpServletRequest httpRequest;

    private UriInfo uriInfo;

    private HttpHeaders httpHeaders;

    private NuGetSearchParameters nuGetSearchParameters;
    private DownloadService downloadService;

    private RepositoryService repoService;

    private InternalNuGetService nuGetService;

    private final NuGetPackageDownloader packageDownloader;


    public NuGetRemoteRepoHandler(String repoKey, HttpServletRequest httpRequest, UriInfo uriInfo,
            HttpHeaders httpHeaders) {
        this.repoKey = repoKey;
        this.httpRequest = httpRequest;
        this.uriInfo = uriInfo;
        this.httpHeaders = httpHeaders;
        // Query parameters are parsed once here, together with the global setting for ignoring the
        // isLatestVersion filter, and shared by every query call on this instance.
        nuGetSearchParameters = new NuGetSearchParameters(uriInfo.getQueryParameters(), ConstantValues.nuGetIgnoreIsLatestVersionFilter.getBoolean());
        downloadService = ContextHelper.get().beanForType(DownloadService.class);
        repoService = ContextHelper.get().getRepositoryService();
        nuGetService = ContextHelper.get().beanForType(InternalNuGetService.class);
        // The downloader is bound to this request and the download service, so it must be built
        // after downloadService is set.
        packageDownloader = new NuGetPackageDownloader(httpRequest, downloadService);
    }

    @Override
    public Response publish(String path, FormDataMultiPart formDataMultiPart) {
        return Response.status(400).entity("This operation can only be performed on local repositories.").build();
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
        // The service's path is preferred; a blank result means no stored path was found for this
        // id and version.
        String packagePath = nuGetService.getPackagePath(repoKey, id, version, true);
        // Fallback is the conventional file name at the repository root, e.g. id "Foo" and version
        // "1.2.0" give "Foo.1.2.0.nupkg".
        if (StringUtils.isBlank(packagePath)) {
            packagePath = id + "." + version + ".nupkg";
        }
        // Throws NotFoundException or BadRequestException before any download starts when the
        // repository or its NuGet configuration is absent.
        NuGetConfiguration nuGetConfiguration = getNuGetConfig(repoKey,repoService);
        // Both slashes are stripped so the later join with "/" never doubles them, e.g.
        // "/api/v2/package/" becomes "api/v2/package" and the alternative URL becomes
        // "api/v2/package/Foo/" plus the version after trimSemVer2MetaData.
        String contextPath = StringUtils.removeStart(nuGetConfiguration.getDownloadContextPath(), "/");
        contextPath = StringUtils.removeEnd(contextPath, "/");
        RepoPath nuPkgRepoPath = RepoPathFactory.create(repoKey, packagePath);
        String alternativeDownloadUrl = contextPath + "/" + id + "/" + NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version);
        // The downloader receives both the repository path and the alternative URL built from the
        // configured context path.
        return packageDownloader.download(nuPkgRepoPath,  alternativeDownloadUrl);
    }

    @Override
    public Response delete(String id, String version) {
        return Response.status(400).entity("This operation can only be performed on local repositories.").build();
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

    /**
     * Static, so it can be called without a handler instance. A key that names no remote
     * repository gives a NotFoundException, and a repository without NuGet settings gives a
     * BadRequestException; each is logged as a warning first.
     */
    public static NuGetConfiguration getNuGetConfig(String repoKey, RepositoryService repoService) {
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor == null) {
            String msg = "Remote repository '" + repoKey + "' was not found";
            log.warn(msg);
            throw new NotFoundException(msg);
        }
        NuGetConfiguration nuget = remoteRepoDescriptor.getNuget();
        if (nuget == null) {
            String msg = "Remote repository '" + repoKey + "' does not have NuGet configuration";
            log.warn(msg);
            throw new BadRequestException(msg);
        }
        return nuget;
    }

    /**
     * A new context per call, so no call sees state changed by another.
     */
    private NuGetRequestContext buildRequestContext() {
        NuGetRequestContext context = new NuGetRequestContext();
        context.setRepoKey(repoKey);
        context.setUriInfo(new NuGetUriInfoWrapper(uriInfo));
        context.setRequest(httpRequest);
        context.setHttpHeaders(httpHeaders);
        context.setNuGetSearchParameters(nuGetSearchParameters);
        // The base URL ends in "/nuget/" plus this remote key, and it is set after the request it
        // is derived from.
        context.setRequestBaseUrl(RestUtils.getRestApiUrl(httpRequest) + "/" + "nuget" + "/" + repoKey);
        return context;
    }
}
