// Stand-in for the maker's access client: gives the access token an HTTP call to another service is made with.
package org.jalrenor.access.client.http.auth;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;

public interface AccessHttpClientPermissionProvider {

    /**
     * @param challengeParams the parameters of the service's "Bearer" challenge (realm, service, scope), or null when
     *                        none was seen yet
     * @param credentials     the credentials the HTTP client holds for the call, or null
     * @param uri             the URI called
     * @param request         the request, or null
     * @return the token to send as "Authorization: Bearer ..."
     */
    String getToken(Map<String, String> challengeParams, Credentials credentials, String uri, HttpRequest request);
}
