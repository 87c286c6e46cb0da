/*
 * Implements the npm dist-tag operations that repository handlers share: reading, attaching and
 * detaching tags on a package, plus helpers that set checksum headers and build 304 responses.
 * Reading tags calls the handler's getPackageMetadata and returns only its dist-tags. Any other
 * response passes through with the same status. Attaching and detaching first require that the
 * package metadata file exists and is writable. They then set the package name on the repo's work
 * context and change tag properties on artifacts through NpmUtils. Finally they enable loading of
 * artifact versions and re-index the package metadata with NpmPackageMetadataIndexer.
 */
package org.jalrenor.repomd.npm.rest.handler;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.compress.utils.Sets;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmIndexEvent;
import org.jalrenor.repomd.npm.NpmPackageMetadataIndexer;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmArtifact;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNpmRepoHandler implements NpmRepoHandler{

    private static final Logger log = LoggerFactory.getLogger(AbstractNpmRepoHandler.class);

    private String CHECKSUM_SHA1 = "X-Checksum-Sha1";
    /**
     * Shared by every handler instance; the static block turns off failure on unknown properties,
     * so JSON carrying extra fields still deserializes.
     */
    public static ObjectMapper npmMapper = new ObjectMapper();

    static {
        npmMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public Response getTags(
            Repo<NpmWorkContext> repo,
            String name,
            NpmRequestContext context) {
        log.debug("Handling get tags request for package '{}'.", name);

        Response res = getPackageMetadata(repo, name, context, true);
        // A non-metadata result, such as a 404 with a text message, is rebuilt with the same
        // status and entity rather than being cast.
        if (isMetadataAvailable(res)) {
            NpmPackageMetadata meta = (NpmPackageMetadata) res.getEntity();
            return Response.ok(meta.distTags).build();
        } else {
            return Response.status(res.getStatus()).entity(res.getEntity()).build();
        }
    }

    @Override
    public Response attachTag(
            Repo<NpmWorkContext> repo,
            String name,
            NpmRequestContext context,
            String tag) {
        log.debug("Attaching tag {} to package '{}'.", tag, name);

        try {
            // The package name is written to the shared work context before the existence check,
            // so it stays set even when the request is rejected.
            repo.getWorkContext().setPackageName(name);
            String packageMetadataPath = NpmUtils.getPackageMetadataPath(name);
            if (!repo.exists(packageMetadataPath)) {
                return Response.status(Response.Status.NOT_FOUND).entity("NpmPackageMetadata retrieval has failed.")
                        .build();
            }
            if (!repo.canWrite(packageMetadataPath)) {
                return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(
                        "{\"error\":\"forbidden\",\"reason\":\"Cannot update package metadata for " +
                                packageMetadataPath + " .\"}").build();
            }

            // The request body is read as a JSON string literal, so a body of "1.0.0" with its
            // quotes yields the version 1.0.0.
            String version = npmMapper.readValue(context.httpRequest.getInputStream(), String.class);
            Artifact npmArtifact = NpmUtils.findAndAddDistTagProperty(name,version,tag,repo);
            // When no artifact matches the name and version, the reply is still 201 with an ok
            // message, and no indexing runs.
            if (npmArtifact == null) {
                log.info("Cannot add tag to artifact with name: {} and version:{}, artifact didnt found",name,version);
                return Response.status(Response.Status.CREATED).
                        entity("{\"ok\": \"npm package not found with name:"+name+", and version:"+version+" \" }").
                        type(MediaType.APPLICATION_JSON_TYPE).build();
            }

            // Both work-context settings must be in place before the indexer runs, because it
            // receives the whole repo.
            repo.getWorkContext().setLoadArtifactsVersions(true);
            // An empty set is passed here, whereas detachTag passes a set holding the removed tag.
            NpmIndexEvent.Add addEvent = new NpmIndexEvent.Add(npmArtifact, name, version, new HashSet<>());
            new NpmPackageMetadataIndexer(true).index(repo, addEvent);
        } catch (IOException e) {
            log.error("Error while applying tag to package: " + e.getMessage(), e);
            return Response.serverError().build();
        }

        return Response.status(Response.Status.CREATED).entity("{\"ok\": \"created new tag\"}").
                type(MediaType.APPLICATION_JSON_TYPE).build();

    }

    @Override
    public Response detachTag(
       Repo<NpmWorkContext> repo,
       String name,
       NpmRequestContext context,
       String tag) {
        log.debug("Detaching tag [{}] from package '{}'.", tag, name);

        String packageMetadataPath = NpmUtils.getPackageMetadataPath(name);
        if (!repo.exists(packageMetadataPath)) {
            return Response.status(Response.Status.NOT_FOUND).entity("NpmPackageMetadata retrieval has failed.")
                    .build();
        }
        if (!repo.canWrite(packageMetadataPath)) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(
                    "{\"error\":\"forbidden\",\"reason\":\"Cannot update package metadata for " + packageMetadataPath +
                            " .\"}").build();
        }
        repo.getWorkContext().setPackageName(name);

        // Each returned artifact had the tag removed and is re-indexed below; an empty list means
        // nothing is indexed, but the reply is still 200.
        List<Artifact> artifactsWithSameTags = NpmUtils.findAndRemoveDistTagValuesFromPackages(name, tag, repo);
        repo.getWorkContext().setLoadArtifactsVersions(true);
        artifactsWithSameTags.forEach(artifact -> {
            NpmArtifact npmArtifact =(NpmArtifact) artifact;
                    NpmIndexEvent.Add addEvent = new NpmIndexEvent.Add(artifact, name, npmArtifact.getPackageVersion(),Sets.newHashSet(tag));
                    new NpmPackageMetadataIndexer(true).index(repo, addEvent);
                }
        );

        return Response.status(Response.Status.OK).build();
    }


    public boolean isMetadataAvailable(Response res) {
        // Only a status below 400 with an NpmPackageMetadata entity counts, so a 200 carrying a
        // String entity is rejected.
        return res.getStatus() < 400 &&
               res.getEntity() != null &&
               res.getEntity() instanceof NpmPackageMetadata;
    }

    public void updateResponseHeaders(
           String sha1,
           Response.ResponseBuilder response) {
        // The same SHA-1 value fills both the checksum header and the ETag.
        response.header(CHECKSUM_SHA1, sha1);
        response.header("ETag", sha1);
    }

    /**
     * Builds a 304 with no entity that still carries the checksum and ETag headers.
     */
    protected Response buildNotModifiedResponse(String sha1) {
        Response.ResponseBuilder response = Response.status(Response.Status.NOT_MODIFIED);
        updateResponseHeaders(sha1, response);
        return response.build();
    }

}
