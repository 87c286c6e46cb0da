/*
 * Serves PyPI REST requests for remote repositories. Index and distribution requests are answered
 * from the remote index provider. Package downloads become internal requests whose content the
 * download service writes straight into the servlet response. Searches go to the remote search
 * helper and are returned as XML. Register and upload always fail with a bad request. The
 * package-visible header-copy helper is also used by the virtual handler.
 */
package org.talleto.addon.pypi.repo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.talleto.addon.pypi.repo.remote.PypiRemoteIndexProvider;
import org.talleto.addon.pypi.repo.remote.PypiRemoteSearchHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.webapp.servlet.HttpArtifactoryResponse;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.rest.PypiFormRequest;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * On PyPI remote repo requests <br/>
 * Handles proxying of remote regular and scoped indexes <br/>
 * File downloads are proxied through the download service <br/>
 * <p>
 * Upload is not supported <br/>
 */
@Component
public class PypiRemoteRepoHandler implements PypiRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(PypiRemoteRepoHandler.class);
    /**
     * The collaborators are injected through the setters below, so they are set only once the
     * container has wired the bean.
     */
    private DownloadService downloadService;
    private PypiRemoteIndexProvider remoteIndexProvider;
    private PypiRemoteSearchHelper remoteSearchHelper;

    @Autowired
    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Autowired
    public void setRemoteIndexProvider(PypiRemoteIndexProvider remoteIndexProvider) {
        this.remoteIndexProvider = remoteIndexProvider;
    }

    @Autowired
    public void setRemoteSearchHelper(PypiRemoteSearchHelper remoteSearchHelper) {
        this.remoteSearchHelper = remoteSearchHelper;
    }

    @Override
    public Response getDistribution(Repo repo, String name, PypiRequestContext context) {
        // The distribution name becomes the single path element passed to the index provider.
        return getPypiIndex(repo, name);
    }

    @Override
    public Response downloadPackage(Repo repo, String path, PypiRequestContext context) {
        // A leading `packages/` is stripped to form the repo path but kept for the remote URL. For
        // example, `packages/ab/c.whl` gives repo path `ab/c.whl` and alternative remote URL
        // `packages/ab/c.whl`.
        boolean inPackages = false;
        if (path.startsWith("packages/")) {
            path = path.substring("packages/".length());
            inPackages = true;
        }
        RepoPath pypiRepoPath = RepoPathFactory.create(repo.getId(), path);

        InternalArtifactoryRequest internalRequest =
                InternalRequestFactory.createInternalRequestEnableRedirect(pypiRepoPath);
        if (inPackages) {
            internalRequest.setAlternativeRemoteDownloadUrl("packages/" + path);
        }
        internalRequest.setDisableFolderRedirectAssertion(true);

        // Forwards the client's conditional headers so the download handling sees the same
        // validators the client sent.
        addHeadersToRequest(context, internalRequest, "If-None-Match", "If-Modified-Since");
        try {
            // The body is written directly into the servlet response, which is why the method
            // returns null instead of a built Response.
            downloadService.process(internalRequest, new HttpArtifactoryResponse(context.httpResponse));
        } catch (IOException e) {
            log.warn("Failed to download {}: {}", pypiRepoPath, e.getMessage());
            // Any IOException is logged and reported to the client as not found.
            throw new NotFoundException("Failed to download remote resource");
        }
        return null;
    }

    /**
     * Copies only the first value of each named header. Headers that are absent or have an empty
     * value list are skipped.
     */
    static void addHeadersToRequest(PypiRequestContext context, InternalArtifactoryRequest internalRequest,
            String... headers) {
        for (String header : headers) {
            List<String> list = context.httpHeaders.getRequestHeader(header);
            if (CollectionUtils.isNotEmpty(list)) {
                internalRequest.addHeader(header, list.get(0));
            }
        }
    }

    @Override
    public Response register(Repo repo, PypiFormRequest pypiFormRequest, PypiRequestContext context) {
        log.warn("Registering to a remote PyPI repository is not supported");
        throw new BadRequestException("Registering to a remote PyPI repository is not supported");
    }

    @Override
    public Response upload(Repo repo, PypiFormRequest pypiFormRequest, PypiRequestContext context) {
        log.warn("Uploading to a remote PyPI repository is not supported");
        throw new BadRequestException("Uploading to a remote PyPI repository is not supported");
    }

    @Override
    public Response search(Repo repo, InputStream xmlSearch, PypiRequestContext context) {
        // A null scope makes this an unscoped search.
        PypiSearchResponse searchResponse = remoteSearchHelper.searchRemoteServer(repo.getId(), xmlSearch, null);
        // When the helper returns null, an XML error document is still sent with status 200.
        if (searchResponse != null) {
            return Response.ok(searchResponse.asXml().toString(), MediaType.TEXT_XML_TYPE).build();
        }
        return Response.ok(PypiSearchResponse.createErrorResponse().toString(), MediaType.TEXT_XML_TYPE).build();
    }

    @Override
    public Response getRepoList(Repo repo, PypiRequestContext context, String scope) {
        // Only null selects the unscoped index. An empty string is passed on as a scope.
        if (scope == null) {
            return getPypiIndex(repo);
        } else {
            return getScopedIndex(repo, scope);
        }
    }

    @Override
    public Response scopedSearch(String scope, Repo repo, InputStream xmlSearch, PypiRequestContext context) {
        PypiSearchResponse searchResponse = remoteSearchHelper.searchRemoteServer(repo.getId(), xmlSearch, scope);
        if (searchResponse != null) {
            return Response.ok(searchResponse.asXml().toString(), MediaType.TEXT_XML_TYPE).build();
        }
        return Response.ok(PypiSearchResponse.createErrorResponse().toString(), MediaType.TEXT_XML_TYPE).build();
    }

    private Response getPypiIndex(Repo repo, String... path) {
        // With no path elements this fetches the repo-wide index. With a name it fetches that
        // distribution's index.
        PypiSimpleIndex index = remoteIndexProvider.get(repo, path);
        if (index != null) {
            return Response.ok().entity(index.toString()).build();
        }

        // A null index from the provider becomes a not-found error naming the repo.
        throw new NotFoundException("Could not find index in " + repo.getId());
    }

    private Response getScopedIndex(Repo repo, String scope) {
        // The scoped index is looked up by repo key through getRepoIndex instead of through get.
        return Response.ok(remoteIndexProvider.getRepoIndex(repo.getId(), scope).toString()).build();
    }
}
