/*
 * Proxies Composer package-manager requests for a remote repository to its upstream. Archive
 * downloads go through the remote HttpRepo, with a download URL under "direct-dists" set as an
 * override. VCS archive downloads are handed to the VCS remote handler. Package metadata is
 * fetched from the registry URL, parsed, and has its dist URLs rewritten by the first injected
 * pattern that accepts them. Search calls the registry's search.json directly and rewrites the
 * "next" link to point back at this server; download, metadata and search failures are logged and
 * answered with 404.
 */
package org.talleto.addon.composer.repo;

import com.google.common.base.Joiner;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.composer.helpers.ComposerHttpUtils;
import org.talleto.addon.composer.helpers.patterns.AbstractComposerPattern;
import org.talleto.addon.vcs.VcsDownloadType;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.ComposerConfiguration;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.model.ComposerPackageMetadata;
import org.jalrenor.repomd.composer.model.ComposerPackagesMetadata;
import org.jalrenor.repomd.composer.model.ComposerRootMetadata;
import org.jalrenor.repomd.composer.model.ComposerSearchModel;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.jalrenor.repomd.composer.rest.ComposerRequestContext;
import org.jalrenor.repomd.composer.rest.handler.ComposerRepoHandler;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComposerRemoteRepoHandler implements ComposerRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(ComposerRemoteRepoHandler.class);

    /**
     * Injected through the setter below; the list order matters because modifyDistUrl uses the
     * first pattern that accepts a URL.
     */
    private List<AbstractComposerPattern> composerPatterns;

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private VcsRemoteHandler vcsRemoteHandler;

    @Override
    public Response downloadPackage(Repo<ComposerWorkContext> repo, String path, ComposerRequestContext context) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());

        // Trimming the trailing slash avoids a double slash; a remote URL "up/" and path "a/b.zip"
        // give "up/direct-dists/a/b.zip".
        String url = Joiner.on("/").join(PathUtils.trimTrailingSlashes(httpRepo.getUrl()), "direct-dists", path);
        // The repo path keeps the client's path, while the URL above only overrides where the
        // remote fetch goes.
        RepoPath repoPath = RepoPathFactory.create(repo.getId(), path);
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(url, repoPath);

        RepoResource resource = httpRepo.getInfo(downloadRequestContext);

        try {
            // The stream becomes the response entity as it is, so it is deliberately not closed
            // here.
            ResourceStreamHandle handle = repoService.getResourceStreamHandle(downloadRequestContext, httpRepo, resource);
            if (handle != null && handle.getInputStream() != null) {
                return Response.ok().entity(handle.getInputStream()).build();
            }
        } catch (IOException e) {
            log.info("An error occurred while trying to download resource: {}. {}", path, e.getMessage());
            log.debug("An error occurred while trying to download resource.", e);
        } catch (RepoRejectException | BinaryRejectedException e) {
            log.info("Unable to download resource {}. {}", path, e.getMessage());
            log.info("Unable to download resource.", e);
        }
        // Reached when the handle or its stream is null, or when one of the caught errors
        // occurred.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response downloadVcsPackage(Repo<ComposerWorkContext> repo, String userOrg, String packageRepo, String ext,
                                       String commit, ComposerRequestContext context) {
        final VcsGitConfiguration gitConfig = vcsRemoteHandler.getGitConfig(repo.getId());
        // COMPOSER is chosen only for the one provider constant compared here; any other provider,
        // or an unset one, falls back to COMMIT.
        final VcsDownloadType downloadType = VcsGitProvider.ARTIFACTORY.equals(gitConfig.getProvider()) ?
                VcsDownloadType.COMPOSER : VcsDownloadType.COMMIT;
        return vcsRemoteHandler.downloadCommit(repo.getId(), null, userOrg, packageRepo, commit, null, ext, downloadType);
    }

    @Override
    public Response getRootMetadata(Repo<ComposerWorkContext> repo, ComposerRequestContext context) {
        // Built locally with no remote call; both URLs are derived from this server's base URL and
        // the repository id.
        ComposerRootMetadata rootMetadata = new ComposerRootMetadata();
        String baseUrl = repo.getWorkContext().getBaseUrl();
        rootMetadata.providerLazyUrl = ComposerUtils.getLazyProviderUrl(baseUrl, repo.getId());
        rootMetadata.search = ComposerUtils.getSearchUrl(baseUrl, repo.getId());

        return Response.ok().entity(rootMetadata).build();
    }

    /**
     * Builds a request that does not follow redirects and carries an alternative remote URL, so
     * the lookup stays keyed by repoPath while the fetch goes to requestPath.
     */
    private DownloadRequestContext getDownloadRequestContext(String requestPath, RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(requestPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    @Override
    public Response getPackageMetadata(Repo<ComposerWorkContext> repo, String namespace, String packageName,
                                       ComposerRequestContext composerRequestContext) {
        log.debug("Getting package metadata for: '{}/{}'", namespace, packageName);
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        RepoPath repoPath = RepoPathFactory.create(httpRepo.getKey(),
                ComposerUtils.getPackageMetadataPath(namespace + "/" + packageName));
        InternalArtifactoryRequest internalRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        // A registry "reg", namespace "acme" and package "lib" give "reg/p/acme/lib.json".
        String url = Joiner.on("/").join(getRegistryUrl(repo), "p", namespace + "/" + packageName + ".json");
        internalRequest.setAlternativeRemoteDownloadUrl(url);
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(internalRequest);

        ResourceStreamHandle handle = null;
        try {
            // Paired with unsetSystem in the finally block, so the flag is cleared on every exit,
            // including the early 304 return.
            repo.getWorkContext().setSystem();
            RepoResource resource = httpRepo.getInfo(downloadRequestContext);

            if (resource.isFound()) {
                // When the helper reports the stored last-modified time as not modified for this
                // client request, a 304 is sent and the body is never downloaded.
                if (!ComposerHttpUtils.isResourceModified(composerRequestContext.httpRequest, resource.getInfo().getLastModified())) {
                    return Response.status(Response.Status.NOT_MODIFIED).build();
                }
                log.debug("Attempting to download a package metadata for package {}/{}", namespace, packageName);
                // The handle is kept in the outer variable so the finally block can close it after
                // parsing.
                handle = repoService.getResourceStreamHandle(downloadRequestContext, httpRepo, resource);
                InputStream inputStream = handle.getInputStream();
                ComposerPackagesMetadata responseMetadata = JacksonReader.streamAsClass(inputStream, ComposerPackagesMetadata.class);
                // Rewrites dist URLs in place before the metadata object is serialized into the
                // response.
                modifyDistUrl(repo, responseMetadata);
                // Last-Modified uses the resource's stored timestamp, formatted in GMT with an
                // English locale.
                return Response.ok(responseMetadata)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .header("Last-Modified", DateFormatUtils.format(new Date(resource.getLastModified()),
                                "EEE, dd MMM yyyy HH:mm:ss zzz", TimeZone.getTimeZone("GMT"), Locale.ENGLISH))
                        .build();
            }
        } catch (Exception e) {
            // Catches everything, from fetch errors to JSON parse errors, so the method falls
            // through to 404 instead of throwing.
            log.error("Error occurred while parsing the response of a remote composer package JSON query on '{}': {}",
                    url, e.getMessage());
            log.debug("Error occurred while parsing the response of a remote composer package JSON query", e);
        } finally {
            repo.getWorkContext().unsetSystem();
            try {
                // Guava's Closeables.close accepts a null handle, which is the case on the 304
                // path or when fetching failed, and swallows the IOException because the flag is
                // true.
                Closeables.close(handle, true);
            } catch (IOException ignore) {
            }
        }
        // Also reached when the remote resource is not found.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response search(Repo<ComposerWorkContext> repo, String query, String type, int page, ComposerRequestContext context) {
        ComposerSearchModel searchResults = fetchPartialSearchResults(repo, query, type, page);
        if (searchResults != null) {
            return Response.ok().entity(searchResults).type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        // The JSON error body is hand-written and no media type is set on this response.
        return Response.status(Response.Status.NOT_FOUND).entity("{\n" +
                "\t\"error\": {\n" +
                "\t\t\"code\": 404,\n" +
                "\t\t\"message\": \"Not Found\"\n" +
                "\t}\n" +
                "}").build();
    }

    @Autowired
    public void setComposerPatterns(List<AbstractComposerPattern> composerPatterns) {
        this.composerPatterns = composerPatterns;
    }

    /**
     * Returns null when the status is not 200, the body is empty or unparsable, or an IOException
     * occurs; search turns null into 404.
     */
    private ComposerSearchModel fetchPartialSearchResults(Repo<ComposerWorkContext> repo, String query, String type, int page) {
        String registryUrl = getRegistryUrl(repo);
        // The placeholders receive the raw query and type, and encoding happens once in
        // encodeQuery below. For example, query "log" and type "library" give
        // "reg/search.json?q=log&type=library".
        String searchUrl = PathUtils.addTrailingSlash(registryUrl) + "search.json?q=%query%&type=%type%";
        searchUrl = searchUrl.replace("%query%", query).replace("%type%", type);

        // Page 0 adds no page parameter, while page 2 appends "&page=2".
        if (page != 0) {
            searchUrl += "&page=" + page;
        }
        log.debug("Attempting to fetch the search results from: '{}'", searchUrl);
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());

        HttpGet get = new HttpGet(HttpUtils.encodeQuery(searchUrl));
        // The call goes through the remote repo's own HTTP execution, and try-with-resources
        // closes the response on every path.
        try (CloseableHttpResponse response = httpRepo.executeMethod(get)) {
            int responseCode = response.getStatusLine().getStatusCode();

            if (HttpStatus.SC_OK == responseCode) {
                HttpEntity entity = response.getEntity();
                if (entity != null && entity.getContent() != null) {
                    InputStream content = entity.getContent();

                    ComposerSearchModel results = JacksonReader.streamAsClass(content, ComposerSearchModel.class);
                    if (results != null) {
                        String next = results.getNext();
                        if (next != null) {
                            // Keeps only the part from "search.json?" onward. An upstream next of
                            // "reg/search.json?q=log&page=2" becomes
                            // "<base>/api/composer/<repoId>/search.json?q=log&page=2".
                            String modifiedSearchUrl = next.substring(next.indexOf("search.json?"));
                            modifiedSearchUrl = Joiner.on("/").join(
                                    PathUtils.trimTrailingSlashes(repo.getWorkContext().getBaseUrl()), "api/composer",
                                    repo.getId(), modifiedSearchUrl
                            );
                            // Substitutes the caller's values for any placeholders the upstream
                            // left in its next link.
                            modifiedSearchUrl = modifiedSearchUrl.replace("%query%", query);
                            modifiedSearchUrl = modifiedSearchUrl.replace("%type%", type);
                            results.setNext(modifiedSearchUrl);
                        }
                        return results;
                    }
                } else {
                    log.debug("No content is available in the response");
                }
            }
            // Logged for a non-200 status, for a 200 with no content, and for a body that parsed
            // to null.
            log.debug("No search results found in the remote server: " + response.getStatusLine());
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Walks every package and version; null packages and null or empty version maps are skipped,
     * and versions without a dist URL keep their entry unchanged.
     */
    private void modifyDistUrl(Repo<ComposerWorkContext> repo, ComposerPackagesMetadata metadata) {
        for (Map.Entry<String, ComposerPackageMetadata> entry : metadata.packages.entrySet()) {
            ComposerPackageMetadata packageMetadata = entry.getValue();
            if (packageMetadata != null) {
                Map<String, ComposerVersionMetadata> versions = packageMetadata.getVersions();
                if (versions != null && !versions.isEmpty()) {
                    versions.forEach((versionId, versionMetadata) -> {
                        log.debug("Modifying the dist url for: '{}'", versionId);
                        if (versionMetadata.dist != null && versionMetadata.dist.url != null) {
                            // Only the first accepting pattern is used; if its getUrl returns
                            // null, Optional.map yields empty and the original URL is kept.
                            composerPatterns.stream()
                                    .filter(pattern -> pattern.accepts(versionMetadata.dist.url))
                                    .findFirst()
                                    .map(p -> p.getUrl(repo, versionMetadata))
                                    .ifPresent(modifiedUrl -> versionMetadata.dist.url = modifiedUrl);
                        }
                    });
                }
            }
        }
    }

    /**
     * A remote repository with no Composer configuration falls back to the registry URL of a
     * freshly constructed default ComposerConfiguration.
     */
    private String getRegistryUrl(Repo<ComposerWorkContext> repo) {
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repo.getId());

        ComposerConfiguration composer = remoteRepoDescriptor.getComposer();
        if (composer == null) {
            composer = new ComposerConfiguration();
        }
        return composer.getComposerRegistryUrl();
    }
}
