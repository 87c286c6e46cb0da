// Stand-in for the server core: /api/storage/<repoKey>/<path>: a folder's deep file list (?list, with deep, listFolders,
// mdTimestamps, includeRootPath), or an item's properties as XML (?propertiesXml); 404 when there is no such item. An
// item's properties (GET ?properties[=names], as {"properties": {name: [values]}, "uri"}; 404 when it has none) and
// remote download statistics (GET ?stats); PUT ?properties=a=1,2|b=3 (&recursive=1, &atomic) and DELETE
// ?properties=a,b (&recursive=1) go to the properties add-on.
package org.talleto.rest.resource.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.MetadataDefinitionService;
import org.talleto.md.Properties;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.NodeMetaInfoService;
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
    private NodeMetaInfoService nodeMetaInfoService;

    @Autowired
    private MetadataDefinitionService metadataDefinitionService;

    @Autowired
    private StatsService statsService;

    @Autowired
    private AddonsManager addonsManager;

    @GET
    public Response get(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @Context UriInfo uriInfo) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path == null ? "" : path.replaceAll("^/+|/+$", ""));
        LocalRepo repo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (repo == null || !repositoryService.exists(repoPath) && !repoPath.getPath().isEmpty()) {
            return Response.status(404).entity("Unable to find item").type("text/plain").build();
        }
        if (!authorizationService.canRead(repoPath)) {
            return Response.status(authorizationService.isAnonymous() ? 401 : 403)
                    .entity("Not permitted to read '" + repoPath + "'").type("text/plain").build();
        }
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        if (query.containsKey("stats")) {
            StatsInfo stats = statsService.getStats(repoPath);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("uri", uriInfo.getRequestUri().toString());
            answer.put("downloadCount", stats == null ? 0 : stats.getDownloadCount());
            answer.put("remoteDownloadCount", stats == null ? 0 : stats.getRemoteDownloadCount());
            answer.put("remoteLastDownloaded", stats == null ? 0 : stats.getRemoteLastDownloaded());
            answer.put("remoteLastDownloadedBy", stats == null ? null : stats.getRemoteLastDownloadedBy());
            return Response.ok(answer, "application/json").build();
        }
        if (query.containsKey("properties")) {
            StringList names = new StringList(query.getFirst("properties"));
            Map<String, Object> values = new LinkedHashMap<>();
            propertiesService.getProperties(repoPath).asMap().forEach((name, set) -> {
                if (names.isEmpty() || names.contains(name)) {
                    values.put(name, set);
                }
            });
            if (values.isEmpty()) {
                return Response.status(404).entity("No properties could be found.").type("text/plain").build();
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("properties", values);
            answer.put("uri", uriInfo.getRequestUri().toString());
            return Response.ok(answer, "application/json").build();
        }
        if (query.containsKey("propertiesXml")) {
            Properties properties = propertiesService.getProperties(repoPath);
            if (properties.isEmpty()) {
                return Response.status(404).entity("No properties could be found.").type("text/plain").build();
            }
            return Response.ok(metadataDefinitionService.getMetadataDefinition(Properties.class).getXmlProvider()
                    .toXml(new org.talleto.model.xstream.fs.PropertiesImpl(properties)), "application/xml").build();
        }
        if (!query.containsKey("list")) {
            return Response.status(400).entity("Only ?list, ?properties, ?propertiesXml and ?stats are served").type("text/plain").build();
        }
        boolean deep = "1".equals(query.getFirst("deep"));
        boolean folders = "1".equals(query.getFirst("listFolders"));
        boolean mdTimestamps = "1".equals(query.getFirst("mdTimestamps"));
        List<FileListElement> files = new ArrayList<>();
        if ("1".equals(query.getFirst("includeRootPath"))) {
            files.add(element(repoPath, "/", null, mdTimestamps));
        }
        list(repoPath, repoPath, deep, folders, mdTimestamps, files);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("uri", uriInfo.getRequestUri().toString());
        answer.put("created", RestUtils.toIsoDateString(System.currentTimeMillis()));
        answer.put("files", files);
        return Response.ok(answer, "application/json").build();
    }

    private void list(RepoPath root, RepoPath folder, boolean deep, boolean folders, boolean mdTimestamps,
            List<FileListElement> files) {
        for (ItemInfo child : repositoryService.getChildren(folder)) {
            String uri = "/" + (root.getPath().isEmpty() ? child.getRelPath()
                    : child.getRelPath().substring(root.getPath().length() + 1));
            if (child.isFolder()) {
                if (folders) {
                    files.add(element(child.getRepoPath(), uri, null, mdTimestamps));
                }
                if (deep) {
                    list(root, child.getRepoPath(), true, folders, mdTimestamps, files);
                }
            } else {
                files.add(element(child.getRepoPath(), uri, (FileInfo) child, mdTimestamps));
            }
        }
    }

    private FileListElement element(RepoPath repoPath, String uri, FileInfo file, boolean mdTimestamps) {
        FileListElement element = file == null
                ? new FileListElement(uri, -1, null, true)
                : new FileListElement(uri, file.getSize(), RestUtils.toIsoDateString(file.getLastModified()), false);
        if (file != null) {
            element.setSha1(file.getSha1());
            element.setSha2(file.getChecksumsInfo() == null ? null : file.getChecksumsInfo().getSha256());
        }
        if (mdTimestamps) {
            ItemMetaInfo meta = nodeMetaInfoService.getNodeMetaInfo(repoPath);
            if (meta != null) {
                element.addMdTimestamp("properties", RestUtils.toIsoDateString(meta.getPropsModified()));
            }
        }
        return element;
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
