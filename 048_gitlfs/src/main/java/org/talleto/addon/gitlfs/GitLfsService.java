package org.talleto.addon.gitlfs;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the base URL whether or not a request is available; a null request is allowed.
 */
public interface GitLfsService {

    /**
     * Get the context base url (http://<host>/artifactory/), if the {@param httpRequest} is null
     * use the server configurations to create the url.
     *
     * @param httpRequest - The request to get the url base from (can be null).
     * @return Base url of artifactory.
     */
    public String getBaseUrl(@Nullable HttpServletRequest httpRequest);
}
