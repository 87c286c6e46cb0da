/*
 * Adds the Conan server headers to a handler's answer. handle calls the supplier, copies its
 * Response with Response.fromResponse and adds the server version and capability headers. It then
 * echoes the X-Conan-Client-Version header back when the request carried one.
 */
package org.jalrenor.repomd.conan.rest;

import java.util.function.Supplier;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Adds the Conan server headers to a handler's answer: the server version, the capabilities, and the client
 * version the request came with.
 */
public class ConanVersionHeadersResponseDecorator {
    public static final String SERVER_VERSION_HEADER = "X-Conan-Server-Version";
    public static final String SERVER_CAPABILITIES_HEADER = "X-Conan-Server-Capabilities";
    public static final String CLIENT_VERSION_HEADER = "X-Conan-Client-Version";
    static final String SERVER_VERSION = "0.20.0";
    /**
     * Both capabilities go out as one comma-separated header value.
     */
    static final String SERVER_CAPABILITIES = "complex_search,revisions";

    private final HttpHeaders requestHeaders;

    public ConanVersionHeadersResponseDecorator(HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    /**
     * The handler runs first. If it throws, nothing is decorated and the exception propagates to
     * the caller.
     */
    public Response handle(Supplier<Response> handler) {
        Response.ResponseBuilder builder = Response.fromResponse(handler.get())
                .header(SERVER_VERSION_HEADER, SERVER_VERSION)
                .header(SERVER_CAPABILITIES_HEADER, SERVER_CAPABILITIES);
        // Null request headers are accepted and only skip the echo. A request without the header
        // gets just the two server headers.
        String clientVersion = requestHeaders == null ? null : requestHeaders.getHeaderString(CLIENT_VERSION_HEADER);
        if (clientVersion != null) {
            builder.header(CLIENT_VERSION_HEADER, clientVersion);
        }
        return builder.build();
    }
}
