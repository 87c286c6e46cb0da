// Stand-in for the server core: what a format may change or check around a remote repository's requests. The core
// finds the implementations as beans and calls them before each outgoing request and after each download.
package org.talleto.repo.remote.interceptor;

import javax.annotation.Nullable;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;

public interface RemoteRepoInterceptor {

    default boolean isRemoteDownloadAllowed(RemoteRepoDescriptor descriptor, RepoPath remoteRepoPath) {
        return true;
    }

    default void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable Request incomingRequest,
            HeadersMultiMap headers, RepoPath repoPath) {
    }

    /**
     * Before each outgoing request, with the authentication values the request carries (by scheme).
     */
    default void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest,
            java.util.Map<String, String> authentications) {
    }

    default void afterRemoteDownload(RepoResource remoteResource) {
    }

    /**
     * Whether the cached resource is fetched again from the remote (the first interceptor that stops decides).
     */
    default ExpiryAction shouldExpireCachedResource(RepoResource cachedResource, RepoResource remoteResource) {
        return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
    }

    /**
     * Adds the URLs that replication never pushes to.
     */
    default void addAdditionalDefaultUrlsToReplicationBlacklist(java.util.Set<String> defaultUrls) {
    }
}
