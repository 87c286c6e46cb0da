/*
 * Remote HTTP repository for NuGet that adds a fallback to the inherited info lookup. When the
 * standard HEAD-based lookup reports the resource as not found, it sends a GET with automatic
 * redirects disabled. For a 301, 302 or 303 response it reads the Location header itself and
 * issues a second GET there. The inherited handleGetInfoResponse turns a 200 or the redirected
 * response into the returned resource. Any other outcome falls back to the original not-found
 * result, while I/O failures are rethrown unchecked.
 */
package org.talleto.addon.nuget;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.talleto.addon.AddonsManager;
import org.talleto.api.repo.ResearchService;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RepoRequests;
import org.talleto.request.RequestContext;
import org.talleto.util.HttpClientUtils;
import org.talleto.util.HttpUtils;

public class NuGetHttpRepo extends HttpRepo {

    NuGetHttpRepo(HttpRepoDescriptor descriptor, InternalRepositoryService repositoryService, AddonsManager addonsManager,
            ResearchService researchService, boolean globalOfflineMode, RemoteRepo oldRemoteRepo) {
        super(descriptor, repositoryService, addonsManager, researchService, globalOfflineMode, oldRemoteRepo);
    }

    /**
     * When the standard HEAD request doesn't find the resource, falls back to a GET info request with redirects
     * disabled, and handles a 302/301/303 response by following the 'Location' header manually.
     */
    @Override
    public RepoResource retrieveInfo(String path, boolean folder, @Nullable RequestContext context) {
        // A found result is returned unchanged; the GET fallback runs only for not-found results.
        RepoResource originalHeadResponse = super.retrieveInfo(path, folder, context);
        if (originalHeadResponse.isFound()) {
            return originalHeadResponse;
        }

        RepoRequests.logToContext("Standard HEAD request failed - falling back to redirection handling");
        String retrieveInfoUrl = assembleRetrieveInfoUrl(path, context);
        HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(retrieveInfoUrl));
        // Redirects are disabled on a copy of the client's request config so a 3xx response
        // reaches this code instead of being followed automatically.
        getMethod.setConfig(
                HttpClientUtils.copyOrCreateConfig(getHttpClient(), getMethod)
                        .setRedirectsEnabled(false)
                        .build());
        RepoRequests.logToContext("Executing info GET request to %s", retrieveInfoUrl);
        // The response is closed by try-with-resources on every branch, including after
        // handleRedirection has already closed it quietly.
        try (CloseableHttpResponse response = executeMethod(getMethod)) {
            int responseCode = response.getStatusLine().getStatusCode();
            RepoPath repoPath = InternalRepoPathFactory.create(getKey(), path);
            // Only 301, 302 and 303 are handled; other 3xx codes such as 307 take the final
            // branch.
            if ((HttpStatus.SC_MOVED_TEMPORARILY == responseCode) || (HttpStatus.SC_MOVED_PERMANENTLY == responseCode) ||
                    (HttpStatus.SC_SEE_OTHER == responseCode)) {
                RepoRequests.logToContext("Remote info request received status %s - handling redirection", responseCode);
                return handleRedirection(repoPath, originalHeadResponse, response);
            } else if (HttpStatus.SC_OK == responseCode) {
                return handleGetInfoResponse(repoPath, getMethod, retrieveInfoUrl, response, null, null);
            } else {
                RepoRequests.logToContext("Received status %s on remote info GET request - Resuming normal download procedure",
                        responseCode);
                // Any other status returns the not-found HEAD result, so the caller continues as
                // if no fallback had run.
                return originalHeadResponse;
            }
        } catch (IOException e) {
            StringBuilder messageBuilder = new StringBuilder("Failed retrieving resource from ")
                    .append(retrieveInfoUrl).append(": ");
            // For example, an unresolvable host yields "Failed retrieving resource from <url>:
            // Unknown host - <message>".
            if (e instanceof UnknownHostException) {
                messageBuilder.append("Unknown host - ");
            }
            messageBuilder.append(e.getMessage());
            String errorMessage = messageBuilder.toString();
            RepoRequests.logToContext("Failed to execute GET info request: %s", errorMessage);
            // I/O failures are rethrown unchecked rather than turned into a not-found result.
            throw new RuntimeException(errorMessage, e);
        }
    }

    private RepoResource handleRedirection(RepoPath repoPath, RepoResource originalHeadResponse, CloseableHttpResponse response) throws IOException {
        Header location = response.getFirstHeader(HttpHeaders.LOCATION);
        // A missing Location header returns the original not-found result.
        if (location == null) {
            RepoRequests.logToContext("Redirecting response doesn't contain a 'Location' header - resuming normal download procedure");
            return originalHeadResponse;
        }
        String redirectLocation = location.getValue();
        if (StringUtils.isBlank(location.getValue())) {
            RepoRequests.logToContext("Redirecting response contains a blank 'Location' header - resuming normal download procedure");
            return originalHeadResponse;
        }
        // Closes the redirect response before the second request is sent.
        IOUtils.closeQuietly(response);
        // The redirect target is query-encoded only when isNeedToNormalize is true; otherwise it
        // is used exactly as received.
        HttpGet getMethod = new HttpGet(isNeedToNormalize() ? HttpUtils.encodeQuery(redirectLocation) : redirectLocation);
        RepoRequests.logToContext("Executing info GET request to the forwarded location - %s", redirectLocation);
        // A fresh client context is created and passed both to the execution and to
        // handleGetInfoResponse for this request.
        HttpClientContext httpClientContext = new HttpClientContext();
        try (CloseableHttpResponse redirectResponse = executeMethod(getMethod, httpClientContext)) {
            // The second response's status is not checked here; handleGetInfoResponse receives it
            // as-is.
            return handleGetInfoResponse(repoPath, getMethod, redirectLocation, redirectResponse, httpClientContext, null);
        }
    }
}
