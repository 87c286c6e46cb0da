package org.talleto.addon.gitlfs.repo.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.talleto.addon.gitlfs.model.GitLfsBatchJson;

/**
 * Entry points for Git LFS requests on one repository. Each returns a complete Response, with
 * denials and missing objects expressed as HTTP statuses or per-object errors rather than
 * exceptions.
 */
public interface GitLfsRepoHandler {

    /**
     * This method handle get request for the request file
     *
     * @param repoKey The repository Key
     * @param oid The oid that we search for
     * @param servletRequest The http request
     * @param servletResponse The response request
     * @return Http response
     */
    Response lfsGetResponse(String repoKey, String oid, HttpServletRequest servletRequest, HttpServletResponse servletResponse);

    /**
     * This method verify the object
     *
     * @param repoKey The repository Key
     * @param oid The oid that we search for
     * @param httpServletRequest The http request
     * @param httpServletResponse The response request
     * @return Http response
     */
    Response verifyObject(String repoKey, String oid, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);

    /**
     * This method build a response for batch GitLfsBatchJson
     *
     * @param repoKey The repository Key
     * @param batchRequestJson The GitLfsBatchJson that we get from the user
     * @param request The http request
     * @param httpResponse The response request
     * @return Http response
     */
    Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request, HttpServletResponse httpResponse);
}
