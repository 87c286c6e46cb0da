package org.talleto.addon.pypi.repo.remote;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.talleto.addon.pypi.PyPIUtils;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains methods used to send search requests to remote PyPi repositories and handle their responses.
 *
 */
@Component
public class PypiRemoteSearchHelper {

    private static final Logger log = LoggerFactory.getLogger(PypiRemoteSearchHelper.class);

    private InternalRepositoryService repositoryService;

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Sends the search request to the remote PyPi server and parses the response.
     *
     * @param id           the remote repo key name to search within
     * @param xmlStream    the request (xmlrpc) input stream
     * @param scope        optional scope appended to the remote repo's registry URL
     * @return PyPi search result from the remote server
     */
    @Nullable
    public PypiSearchResponse searchRemoteServer(String id, InputStream xmlStream, String scope) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(id);
        // Only a repo that exists is checked for offline or blacked-out state. A missing, offline
        // or blacked-out repo gives an empty result, not null, so callers treat it as "no
        // matches".
        boolean offLineOrBlackedOut = remoteRepo != null && (remoteRepo.isOffline() || remoteRepo.isBlackedOut());
        if (remoteRepo == null || offLineOrBlackedOut) {
            if (remoteRepo == null) {
                log.warn("Unable to find remote http repo '{}'", id);
            } else {
                log.debug("Remote repo '{}' is offline or blacked out", id);
            }
            return new PypiSearchResponse(Lists.newArrayList());
        }
        try {
            String request = IOUtils.toString(xmlStream, "UTF-8");
            // The cast assumes every remote repo found by key is an HttpRepo. Any other type
            // throws ClassCastException, which the IOException handler below does not catch.
            return sendRequestToRemote((HttpRepo) remoteRepo, request, id, scope);
        } catch (IOException e) {
            log.error("Failed to retrieve response from remote server: {}", e.getMessage());
            log.debug("Failed to retrieve response from remote server: {}", e.getMessage(), e);
            // Null, unlike the empty result above, tells callers that reading the request or
            // talking to the remote failed.
            return null;
        }
    }

    private PypiSearchResponse sendRequestToRemote(HttpRepo httpRepo, String request, String id, String scope) throws IOException {
        PypiSearchResponse response = null;
        // The descriptor is looked up by the same key, so it is expected to exist whenever the
        // remote repo was found above.
        String remoteUrl = PyPIUtils.getRegistryUrl(repositoryService.remoteRepoDescriptorByKey(id).getPypi());

        // If the scope is present. Add it to the search URL.
        if (scope != null) {
            // Both parts get a trailing slash. For example, base "x" and scope "team" give
            // "x/team/".
            remoteUrl = PathUtils.addTrailingSlash(remoteUrl) + PathUtils.addTrailingSlash(scope);
        }
        String searchPath = getSearchPath(id, remoteUrl);
        HttpPost xmlSearch = buildPostMethod(request, searchPath);
        try (CloseableHttpResponse execute = httpRepo.executeMethod(xmlSearch)) {
            if (execute.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                PypiSearchResponse searchResponse = PypiSearchResponse.fromStream(execute.getEntity().getContent());
                response = searchResponse;
            } else {
                // If response code != 200:
                Header locationHeader = execute.getFirstHeader("Location");
                response = handleFallback(httpRepo, request, locationHeader != null ? locationHeader.getValue() : remoteUrl);
            }
        }
        return response;
    }

    private String getSearchPath(String id, String remoteUrl) {
        String searchPath = remoteUrl;
        if (PypiRemoteIndexProvider.isLegacyRegistryUrlConfigured(repositoryService, id, remoteUrl)) {
            // legacy registry URLs need the 'pypi/' suffix for search requests
            searchPath = PathUtils.addTrailingSlash(remoteUrl);
            // Adding the slash first stops the suffix from doubling. "x/pypi" becomes "x/pypi/"
            // and stays that way, and the ignore-case check also leaves "x/PyPI/" unchanged.
            searchPath = StringUtils.appendIfMissingIgnoreCase(searchPath, "pypi/");
        }
        return searchPath;
    }

    /**
     * Uses the received fallback location and sends a XML search request to it.
     *
     * @param httpRepo The relevant HTTP repository
     * @param request  The original XML request (needed for the execution)
     * @param location The fallback location to send the request to
     * @return XML search response or null if an error has occurred
     */
    @Nullable
    private PypiSearchResponse handleFallback(HttpRepo httpRepo, String request, String location) throws IOException {

        // A blank location gets no request at all, so the caller sees null.
        if (StringUtils.isBlank(location)) {
            RepoRequests.logToContext("Fallback location is blank");
             return null;
        }

        PypiSearchResponse response = null;
        HttpPost xmlSearch = buildPostMethod(request, location);

        RepoRequests.logToContext("Executing info GET request to the fallback location - %s", location);
        try (CloseableHttpResponse execute = httpRepo.executeMethod(xmlSearch)) {
            if (execute.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                PypiSearchResponse searchResponse = PypiSearchResponse.fromStream(execute.getEntity().getContent());
                response = searchResponse;
            }
        }

        return response;
    }

    /**
     * Instantiates a {@link HttpPost} object containing the XML search request.
     *
     * @param request The client's request taken from the HTTP request body.
     * @param location The location the request should be sent to.
     * @return A ready-to-execute {@link HttpPost} object.
     */
    private HttpPost buildPostMethod(String request, String location) {
        // Every target gets a trailing slash before query encoding, so a search always posts to a
        // path ending in '/'.
        HttpPost postMethod = new HttpPost(HttpUtils.encodeQuery(PathUtils.addTrailingSlash(location)));
        postMethod.setHeader("Content-Type", "text/xml");
        postMethod.setEntity(new StringEntity(request, ContentType.TEXT_XML));
        return postMethod;
    }
}
