// Stand-in for the server core: PATCH /api/metadata/<repoKey>/<path> (&recursiveProperties=1) with
// {"props": {name: "v1,v2" or [values] or null}}: null deletes the property, a name the item has is modified, any
// other is added; handed to the properties add-on.
package org.talleto.rest.resource.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.PATCH;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@Component
@Path("metadata/{repoKey: [^/]+}{path: (/.*)?}")
public class MetadataResource {

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private AddonsManager addonsManager;

    @PATCH
    public Response patch(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @QueryParam("recursiveProperties") String recursive, String body) throws java.io.IOException {
        RepoPath repoPath = RepoPathFactory.create(repoKey, StringUtils.strip(path == null ? "" : path, "/"));
        Map<?, ?> props = body == null || body.isEmpty() ? null
                : (Map<?, ?>) new ObjectMapper().readValue(body, Map.class).get("props");
        if (props == null) {
            return Response.status(400).entity("Expected {\"props\": {...}}").type("text/plain").build();
        }
        Properties existing = propertiesService.getProperties(repoPath);
        List<String> toBeDeleted = new ArrayList<>();
        Map<Property, List<String>> toBeAdded = new LinkedHashMap<>();
        Map<Property, List<String>> toBeModified = new LinkedHashMap<>();
        props.forEach((key, value) -> {
            String name = String.valueOf(key);
            if (value == null) {
                toBeDeleted.add(name);
                return;
            }
            List<String> values = new ArrayList<>();
            if (value instanceof List) {
                ((List<?>) value).forEach(single -> values.add(String.valueOf(single)));
            } else {
                values.addAll(Arrays.asList(StringUtils.split(String.valueOf(value), ',')));
            }
            (existing.containsKey(name) ? toBeModified : toBeAdded).put(new Property(name), values);
        });
        return addonsManager.addonByType(PropertiesAddon.class).patchProperties(repoPath, recursive, toBeDeleted,
                toBeAdded, toBeModified);
    }
}
