// Stand-in for the server core: a request for an item of a repository.
package org.talleto.api.request;

import java.util.Map;

import org.talleto.request.Request;

public interface ArtifactoryRequest extends Request {

    /**
     * The properties given with the path (";a=1;b=2").
     */
    Map<String, String> getProperties();
}
