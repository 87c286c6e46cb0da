/*
 * Turns a HaNodePropagationException into a response by forwarding the original request to the
 * named HA node and relaying its reply. toResponse finds the node among the other running HA
 * members (404 if absent), builds a propagation config with the same HTTP method, path under
 * "/api/", body stream, content type and Authorization header, and sends it through the
 * propagation service. The first reply's status, body and headers are copied back, with JSON
 * bodies parsed into generic objects and node-identifying headers dropped.
 */
package org.talleto.addon.ha.rest.mc;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.talleto.addon.ha.propagate.HaPropagationService;
import org.talleto.addon.ha.propagate.PropagateResponse;
import org.talleto.addon.ha.propagate.PropagationConfig;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.rest.common.exception.HaNodePropagationException;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Mapper to map {@link HaNodePropagationException} to a {@link Response}.
 *
 */
@Provider
public class HaNodePropagationExceptionMapper implements ExceptionMapper<HaNodePropagationException> {

    private static final Logger log = LoggerFactory.getLogger(HaNodePropagationExceptionMapper.class);

    /**
     * Both fields are injected by Spring and are package-private.
     */
    @Autowired
    HaPropagationService propagationService;

    @Autowired
    ArtifactoryServersCommonService serversService;

    @Override
    public Response toResponse(HaNodePropagationException exception) {
        ContainerRequestContext request = exception.getRequest();

        ArtifactoryServer server = getServer(exception.getNodeId());
        if (server == null) {
            return Response.status(404).entity("Could not find node id " + exception.getNodeId()).build();
        }

        // A request path "system/ping" becomes "/api/system/ping"; the caller's Authorization
        // header is forwarded unchanged.
        PropagationConfig config = new PropagationConfig.Builder<InputStream>()
                .uri("/api/" + request.getUriInfo().getPath())
                .servers(Lists.newArrayList(server))
                .event("mcPropagate")
                .httpMethod(HttpMethod.valueOf(request.getMethod()))
                .returnedClass(InputStream.class)
                .entity(buildEntity(request))
                .auth(request.getHeaderString("Authorization"))
                .build();

        List<PropagateResponse> responses = propagationService.propagate(config);
        if (CollectionUtils.isNullOrEmpty(responses)) {
            return null;
        }
        // The config names a single server, so only the first reply is relayed.
        PropagateResponse propagateResponse = responses.get(0);

        Response.ResponseBuilder builder = Response.status(propagateResponse.getStatus()).
                entity(buildResponseEntity(propagateResponse));
        appendHeaders(builder, propagateResponse);
        return builder.build();
    }

    private Object buildResponseEntity(PropagateResponse propagateResponse) {
        // Any Content-Type containing "json", e.g. "application/json", triggers parsing into a
        // generic Object so the JAX-RS layer serializes it again; on IOException the error is
        // logged and the raw content is returned.
        if (StringUtils.contains(propagateResponse.getHeader("Content-Type"), "json")) {
            try {
                return JacksonReader.streamAsClass((InputStream) propagateResponse.getContent(), Object.class);
            } catch (IOException e) {
                log.error("Unable to convert response into JSON format: " + e.getMessage(), e);
            }
        }
        return propagateResponse.getContent();
    }

    /**
     * With a media type the entity gets that type plus a UTF-8 charset; without one, no content
     * type is set on the forwarded body.
     */
    private InputStreamEntity buildEntity(ContainerRequestContext request) {
        MediaType mediaType = request.getMediaType();
        if (mediaType != null) {
            return new InputStreamEntity(request.getEntityStream(),
                    ContentType.create(mediaType.toString(), Charsets.UTF_8));
        }
        return new InputStreamEntity(request.getEntityStream());
    }

    /**
     * Appends the headers to the response we retrieved from the node
     */
    private void appendHeaders(Response.ResponseBuilder builder, PropagateResponse propagateResponse) {
        Header[] headers = propagateResponse.getHeaders();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                String name = header.getName();
                String value = header.getValue();
                if (filterHeader(name)) {
                    continue;
                }
                // In JAX-RS a null value removes any values already set for that name, so the
                // node's value replaces rather than adds to existing ones.
                builder.header(name, null); // Make sure the header is unique
                builder.header(name, value);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so these three headers from the remote node are
     * dropped while any other spelling passes through.
     */
    private boolean filterHeader(String name) {
        if (name.equals("X-Artifactory-Id")) {
            return true;
        }
        if (name.equals("X-Artifactory-Node-Id")) {
            return true;
        }
        if (name.equals("Server")) {
            return true;
        }
        return false;
    }

    /**
     * Only other running members are searched, so the current node is never a target; the first
     * server whose id equals nodeId wins, otherwise null.
     */
    private ArtifactoryServer getServer(String nodeId) {
        return serversService.getOtherRunningHaMembers()
                .stream()
                .filter(server -> StringUtils.equals(nodeId, server.getServerId()))
                .findFirst()
                .orElse(null);
    }
}
