// Stand-in for the server core: /api/storage/<repoKey>/<path>: an item's properties (GET ?properties[=names], as
// {"properties": {name: [values]}, "uri"}; 404 when it has none) and remote download statistics (GET ?stats); PUT
// ?properties=a=1,2|b=3 (&recursive=1, &atomic) and DELETE ?properties=a,b (&recursive=1) go to the properties add-on.
package org.talleto.rest.resource.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.common.StringList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.util.KeyValueList;

@Component
@Path("storage/{repoKey: [^/]+}{path: (/.*)?}")
public class StorageResource {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private StatsService statsService;

    @Autowired
    private AddonsManager addonsManager;

    @GET
    public Response get(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @Context UriInfo uriInfo) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, StringUtils.strip(path == null ? "" : path, "/"));
        if (!repositoryService.exists(repoPath) && !repoPath.getPath().isEmpty()) {
            return Response.status(404).entity("Unable to find item").type("text/plain").build();
        }
        if (!authorizationService.canRead(repoPath)) {
            return Response.status(authorizationService.isAnonymous() ? 401 : 403)
                    .entity("Not permitted to read '" + repoPath + "'").type("text/plain").build();
        }
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (query.containsKey("stats")) {
            StatsInfo stats = statsService.getStats(repoPath);
            answer.put("uri", uriInfo.getRequestUri().toString());
            answer.put("downloadCount", stats == null ? 0 : stats.getDownloadCount());
            answer.put("remoteDownloadCount", stats == null ? 0 : stats.getRemoteDownloadCount());
            answer.put("remoteLastDownloaded", stats == null ? 0 : stats.getRemoteLastDownloaded());
            answer.put("remoteLastDownloadedBy", stats == null ? null : stats.getRemoteLastDownloadedBy());
            return Response.ok(answer, "application/json").build();
        }
        if (!query.containsKey("properties")) {
            return Response.status(400).entity("Only ?properties and ?stats are served").type("text/plain").build();
        }
        StringList names = new StringList(query.getFirst("properties"));
        Properties properties = propertiesService.getProperties(repoPath);
        Map<String, Object> values = new LinkedHashMap<>();
        properties.asMap().forEach((name, set) -> {
            if (names.isEmpty() || names.contains(name)) {
                values.put(name, set);
            }
        });
        if (values.isEmpty()) {
            return Response.status(404).entity("No properties could be found.").type("text/plain").build();
        }
        answer.put("properties", values);
        answer.put("uri", uriInfo.getRequestUri().toString());
        return Response.ok(answer, "application/json").build();
    }

    @PUT
    public Response setProperties(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @QueryParam("properties") String properties, @QueryParam("recursive") String recursive,
            @QueryParam("atomic") String atomic) {
        return addonsManager.addonByType(PropertiesAddon.class).savePathProperties(fullPath(repoKey, path), recursive,
                properties == null ? null : new KeyValueList(properties), atomic);
    }

    @DELETE
    public Response deleteProperties(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @QueryParam("properties") String properties, @QueryParam("recursive") String recursive) {
        return addonsManager.addonByType(PropertiesAddon.class).deletePathProperties(fullPath(repoKey, path), recursive,
                properties == null ? null : new StringList(properties));
    }

    private static String fullPath(String repoKey, String path) {
        return repoKey + "/" + StringUtils.strip(path == null ? "" : path, "/");
    }
}
