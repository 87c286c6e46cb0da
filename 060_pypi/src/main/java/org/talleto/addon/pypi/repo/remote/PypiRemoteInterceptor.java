/*
 * Lets pypi remote traffic through unfiltered: both permission checks return true, and the hooks
 * before an HTTP request and after a download leave the request, authentication map and resource
 * unchanged.
 */
package org.talleto.addon.pypi.repo.remote;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;

/**
 * Remote repo interceptor for pypi; allows all remote downloads and listings.
 */
public class PypiRemoteInterceptor implements RemoteRepoInterceptor {

    @Override
    public boolean isRemoteDownloadAllowed(RemoteRepoDescriptor repoDescriptor, RepoPath remoteRepoPath) {
        // Neither argument is read, so this is true for any descriptor and path.
        return true;
    }

    public boolean isRemoteRepoListingAllowed(RemoteRepoDescriptor descriptor, String remoteDirectoryPath) {
        return true;
    }

    /**
     * Empty body, so this adds no headers or credentials to the request.
     */
    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase requestBase, Map<String, String> authentications) {

    }

    @Override
    public void afterRemoteDownload(RepoResource resource) {

    }

}
