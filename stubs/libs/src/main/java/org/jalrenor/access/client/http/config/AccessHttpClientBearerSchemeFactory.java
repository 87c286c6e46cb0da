// Stand-in for the maker's access client: makes the bearer auth scheme of an HTTP client, its tokens from the
// permission provider.
package org.jalrenor.access.client.http.config;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.access.client.http.auth.AccessClientBearerScheme;
import org.jalrenor.access.client.http.auth.AccessHttpClientPermissionProvider;

public class AccessHttpClientBearerSchemeFactory implements AuthSchemeProvider {

    protected AccessHttpClientPermissionProvider permissionProvider;

    @Override
    public AuthScheme create(HttpContext httpContext) {
        return new AccessClientBearerScheme(permissionProvider);
    }
}
