// Stand-in for the maker's access client: the "Bearer" HTTP auth scheme whose token comes from a permission provider,
// asked with the parameters of the service's challenge.
package org.jalrenor.access.client.http.auth;

import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;
import org.jalrenor.access.http.auth.AccessBearerScheme;

public class AccessClientBearerScheme extends AccessBearerScheme {

    private final AccessHttpClientPermissionProvider permissionProvider;

    public AccessClientBearerScheme(AccessHttpClientPermissionProvider permissionProvider) {
        this.permissionProvider = permissionProvider;
    }

    @Override
    protected String getToken(Credentials credentials, HttpRequest request) {
        return permissionProvider.getToken(getParameters(), credentials, request.getRequestLine().getUri(), request);
    }
}
