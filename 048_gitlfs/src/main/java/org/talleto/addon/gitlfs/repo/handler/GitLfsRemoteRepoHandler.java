package org.talleto.addon.gitlfs.repo.handler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;

/**
 * LFS remote repositories handler
 */
public class GitLfsRemoteRepoHandler implements GitLfsRepoHandler {

    /**
     * Generate response for get lfs object
     */
    @Override
    public Response lfsGetResponse(String repoKey, String oid, HttpServletRequest request) {
        // Remote repositories are not supported
        return null;
    }

    /**
     * Verify existence of lfs object
     */
    @Override
    public Response verifyObject(String repoKey, String oid) {
        // Remote repositories are not supported
        return null;
    }

    /**
     * Handle lfs POST requests
     */
    @Override
    public Response lfsPostResponse(String repoKey, GitLfsJson requestJson, HttpServletRequest request) {
        // Remote repositories are not supported
        return null;
    }

    /**
     * Handle Git LFS batch/list requests
     */
    @Override
    public Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchLfsJson, HttpServletRequest request) {
        // Remote repositories are not supported
        return null;
    }
}
