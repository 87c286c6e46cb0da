// Stand-in for the server core: a response of the core's download path turned into a JAX-RS response.
package org.talleto.rest.response;

import org.talleto.request.InternalArtifactoryResponse;

import javax.ws.rs.core.Response;

public class JerseyArtifactoryResponse extends InternalArtifactoryResponse {

    public Response build() {
        Response.ResponseBuilder builder = Response.status(getStatus());
        getHeaders().forEach(builder::header);
        if (getContentType() != null) {
            builder.type(getContentType());
        }
        if (getContent() != null) {
            builder.entity(getContent());
        } else if (getReason() != null && getStatus() >= 400) {
            builder.entity(getReason());
        }
        if (getContentLength() >= 0) {
            builder.header("Content-Length", getContentLength());
        }
        return builder.build();
    }
}
