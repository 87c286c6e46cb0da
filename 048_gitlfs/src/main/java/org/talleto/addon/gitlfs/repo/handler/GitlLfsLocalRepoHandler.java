/*
 * Declares the upload call for one Git LFS object into a repository by key, returning the HTTP
 * response.
 */
package org.talleto.addon.gitlfs.repo.handler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.gitlfs.model.GitLfsJson;

public interface GitlLfsLocalRepoHandler {

    /**
     * Responsible for uploading an object
     */
    public abstract Response lfsPostResponse(String repoKey, GitLfsJson requestJson, HttpServletRequest request);

}
