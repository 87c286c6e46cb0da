package org.jalrenor.storage.binstore.client.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.access.client.http.auth.AccessClientBearerScheme;
import org.jalrenor.access.client.http.config.AccessHttpClientBearerSchemeFactory;

/**
 * Factory to build the bearer auth scheme used by the binary store client
 *
 */
public class BinaryStoreBearerSchemeFactory extends AccessHttpClientBearerSchemeFactory {

    /**
     * The HTTP context is ignored, so every call returns a fresh scheme built the same way.
     */
    @Override
    public AuthScheme create(HttpContext httpContext) {
        // permissionProvider is the field inherited from the parent factory.
        return new AccessClientBearerScheme(permissionProvider);
    }
}
