// Stand-in for the server core: a repository's items at <repoKey>/<path> (also under /api): GET downloads through the
// download service (a virtual's interceptors included), PUT deploys with the path's matrix parameters as properties
// (the storage interceptors are told; with X-Checksum-Deploy, the content of a file stored with the X-Checksum),
// DELETE deletes; a PUT of <path>/ makes a folder, PUT and DELETE of <path>:properties set (XML) and remove an
// item's properties.
package org.talleto.rest.repo;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.response.JerseyArtifactoryResponse;

@Component
@Path("{repoKey: [^/]+}/{path: .+}")
public class RepositoryPathResource {

    @Autowired
    private DownloadService downloadService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private org.talleto.api.search.SearchService searchService;

    @GET
    public Response download(@PathParam("repoKey") String repoKey, @PathParam("path") String path) throws IOException {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        if (repositoryService.repoDescriptorByKey(repoKey) == null) {
            return Response.status(404).entity("Repository '" + repoKey + "' not found").type("text/plain").build();
        }
        if (!authorizationService.canRead(repoPath)) {
            return denied("read", repoPath);
        }
        JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
        downloadService.process(new InternalArtifactoryRequest(repoPath, true), response);
        return response.build();
    }

    /**
     * The matrix parameters of the path (";name=value" after a path element, e.g. a/b.deb;deb.distribution=x) are
     * the properties the file is deployed with.
     */
    @PUT
    public Response deploy(@PathParam("repoKey") String repoKey, @PathParam("path") String path,
            @javax.ws.rs.core.Context javax.ws.rs.core.UriInfo uriInfo,
            @javax.ws.rs.HeaderParam("X-Checksum-Deploy") boolean checksumDeploy,
            @javax.ws.rs.HeaderParam("X-Checksum") String checksum, InputStream content) throws IOException {
        org.talleto.md.Properties properties = new org.talleto.md.Properties();
        for (javax.ws.rs.core.PathSegment segment : uriInfo.getPathSegments()) {
            segment.getMatrixParameters().forEach(properties::putAll);
        }
        path = path.replaceAll(";[^/]*", "");
        boolean propertiesXml = path.endsWith(":properties");
        boolean folder = path.endsWith("/");
        path = path.replaceAll(":properties$", "").replaceAll("/+$", "");
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        if (repositoryService.localRepositoryByKey(repoKey) == null) {
            return Response.status(400).entity("'" + repoKey + "' is no local repository").type("text/plain").build();
        }
        if (!authorizationService.canDeploy(repoPath)) {
            return denied("deploy to", repoPath);
        }
        if (propertiesXml) {
            // <path>:properties: the item's properties, as the XML of /api/storage/..?propertiesXml
            if (!repositoryService.exists(repoPath)) {
                return Response.status(404).entity("No item '" + repoPath + "'").type("text/plain").build();
            }
            org.talleto.md.Properties xml = (org.talleto.md.Properties) org.talleto.factory.InfoFactoryHolder.get()
                    .getFileSystemXStream().fromXML(content);
            org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.properties.PropertiesService.class)
                    .setProperties(repoPath, xml, false);
            return Response.ok().build();
        }
        if (folder) {
            // <path>/: a folder
            repositoryService.mkdirs(repoPath);
            return Response.status(201).entity("{\"repo\":\"" + repoKey + "\",\"path\":\"/" + path + "/\"}")
                    .type("application/json").build();
        }
        if (checksumDeploy) {
            // a deploy by checksum stores the content of a file stored here with that checksum (SHA-256 or SHA-1)
            RepoPath stored = storedWithChecksum(checksum);
            if (stored == null) {
                return Response.status(404).entity("Checksum deploy failed: no stored file has the checksum '"
                        + checksum + "'").type("text/plain").build();
            }
            try (org.talleto.resource.ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(stored)) {
                content = handle.getInputStream();
                FileInfo info = repositoryService.deploy(repoPath, content, properties);
                return deployed(repoKey, info);
            }
        }
        FileInfo info = repositoryService.deploy(repoPath, content, properties);
        return deployed(repoKey, info);
    }

    private static Response deployed(String repoKey, FileInfo info) {
        return Response.status(201).entity("{\"repo\":\"" + repoKey + "\",\"path\":\"/" + info.getRelPath()
                + "\",\"size\":" + info.getSize() + ",\"sha1\":\"" + info.getSha1() + "\"}")
                .type("application/json").build();
    }

    private RepoPath storedWithChecksum(String checksum) {
        if (checksum == null || !(checksum.length() == 64 || checksum.length() == 40)) {
            return null;
        }
        org.talleto.api.search.artifact.ChecksumSearchControls controls =
                new org.talleto.api.search.artifact.ChecksumSearchControls();
        controls.addChecksum(checksum.length() == 64 ? org.talleto.checksum.ChecksumType.sha256
                : org.talleto.checksum.ChecksumType.sha1, checksum);
        try {
            return searchService.searchArtifactsByChecksum(controls).stream().findFirst().orElse(null);
        } catch (org.talleto.api.search.exception.InvalidChecksumException e) {
            return null;
        }
    }

    @DELETE
    public Response delete(@PathParam("repoKey") String repoKey, @PathParam("path") String path) {
        boolean propertiesXml = path.endsWith(":properties");
        RepoPath repoPath = RepoPathFactory.create(repoKey, path.replaceAll(":properties$", "").replaceAll("/+$", ""));
        if (!authorizationService.hasPermission(org.talleto.security.ArtifactoryPermission.DELETE)) {
            return denied("delete from", repoPath);
        }
        if (propertiesXml) {
            // <path>:properties: the item's properties
            org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.properties.PropertiesService.class)
                    .removeProperties(repoPath);
            return Response.noContent().build();
        }
        BasicStatusHolder status = repositoryService.undeploy(repoPath);
        return status.isError()
                ? Response.status(status.getStatusCode()).entity(status.getStatusMsg()).type("text/plain").build()
                : Response.noContent().build();
    }

    private Response denied(String action, RepoPath repoPath) {
        boolean anonymous = "anonymous".equals(authorizationService.currentUsername());
        return Response.status(anonymous ? 401 : 403).entity("User '" + authorizationService.currentUsername()
                + "' may not " + action + " '" + repoPath + "'").type("text/plain").build();
    }
}
