/*
 * Exposes trusted-key operations over REST at security/keys/trusted for the admin role: GET lists
 * all keys, POST creates one from a JSON body and DELETE removes one by key ID. Each request looks
 * up the keys addon through the addons manager, delegates to it, and copies each returned key
 * field by field into a response object.
 */
package org.talleto.addon.keys.rest;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.keys.KeysAddon;
import org.talleto.api.rest.keys.TrustedKeyRequest;
import org.talleto.api.rest.keys.TrustedKeyResponse;
import org.talleto.api.rest.keys.TrustedKeysResponse;
import org.talleto.keys.TrustedKey;
import org.talleto.rest.exception.BadRequestException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path("security/keys/trusted")
@RolesAllowed("admin")
@Component
@Scope("prototype")
public class TrustedKeysResource {

    private static final Logger log = LoggerFactory.getLogger(TrustedKeysResource.class);
    /**
     * Request bodies are read with both Jackson and JAXB annotations honored; unknown JSON
     * properties are ignored instead of failing, and raw control characters are accepted inside
     * quoted strings.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setDeserializationConfig(mapper.getDeserializationConfig().withAnnotationIntrospector(
                new AnnotationIntrospector.Pair(new JacksonAnnotationIntrospector(), new JaxbAnnotationIntrospector())));
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
                .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Autowired
    private AddonsManager addonsManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response findTrustedKeys() {
        log.debug("findTrustedKeys request");

        KeysAddon addon = addonsManager.addonByType(KeysAddon.class);
        List<TrustedKey> keys = addon.findAllTrustedKeys();

        // A parallel stream collected with toList still keeps the order in which the addon
        // returned the keys.
        TrustedKeysResponse response = new TrustedKeysResponse().keys(
                keys.parallelStream()
                        .map(this::toResponse)
                        .collect(Collectors.toList()));

        return Response.ok().entity(response).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTrustedKey(String input) {
        // The body arrives as a raw string and is parsed with the configured mapper, so malformed
        // JSON becomes a bad-request error carrying the parser's message.
        TrustedKeyRequest request;
        try {
            request = mapper.readValue(input, TrustedKeyRequest.class);
        } catch (IOException e) {
            throw new BadRequestException(e.getMessage());
        }
        log.debug("createTrustedKey request with alias {}", request.getAlias());

        KeysAddon addon = addonsManager.addonByType(KeysAddon.class);
        TrustedKey trustedKey = addon.createTrustedKey(request.getTrustedKey(), request.getAlias());
        return Response.status(Response.Status.CREATED).entity(toResponse(trustedKey)).build();
    }

    @DELETE
    @Path("{key_id}")
    public Response deleteTrustedKey(@PathParam("key_id") String kid) {
        log.debug("deleteTrustedKey request with key id {}", kid);

        KeysAddon addon = addonsManager.addonByType(KeysAddon.class);
        addon.deleteTrustedKey(kid);

        // A successful delete returns 204 with no body; an unknown ID ends in the addon's
        // not-found error instead.
        return Response.noContent().build();
    }

    /**
     * All seven fields are copied one to one, so any field not set here is absent from responses.
     */
    private TrustedKeyResponse toResponse(TrustedKey trustedKey) {
        return TrustedKeyResponse.builder()
                .setKid(trustedKey.getKid())
                .setTrustedKey(trustedKey.getTrustedKey())
                .setFingerprint(trustedKey.getFingerprint())
                .setAlias(trustedKey.getAlias())
                .setIssued(trustedKey.getIssued())
                .setIssuedBy(trustedKey.getIssuedBy())
                .setExpiry(trustedKey.getExpiry())
                .build();
    }

}
