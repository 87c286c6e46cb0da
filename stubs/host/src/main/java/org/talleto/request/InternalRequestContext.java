// Stand-in for the server core: the request a repository serves, as the interceptors see it.
package org.talleto.request;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.repo.RepoPath;

public class InternalRequestContext implements RequestContext {

    private final InternalArtifactoryRequest request;

    public InternalRequestContext(InternalArtifactoryRequest request) {
        this.request = request;
    }

    public InternalArtifactoryRequest getRequest() {
        return request;
    }

    /**
     * The path asked for, relative to the repository.
     */
    public String getResourcePath() {
        return request.getRepoPath().getPath();
    }

    /**
     * The properties the request was made with (matrix or query parameters).
     */
    public org.talleto.md.Properties getProperties() {
        org.talleto.md.Properties properties = new org.talleto.md.Properties();
        if (request.getProperties() != null) {
            properties.putAll(request.getProperties());
        }
        return properties;
    }

    public RepoPath getRepoPath() {
        return request.getRepoPath();
    }

    /**
     * The URL the server is reached at by the request being served (else the urlBase setting).
     */
    public String getServletContextUrl() {
        return RepoRequests.getServletContextUrl();
    }
}
