/*
 * Serves npm requests for a virtual repository by combining its child repositories. Package
 * metadata, version metadata and tag lookups are merged across the children by merger classes, and
 * metadata replies carry an ETag taken from the SHA-1 of their JSON, so a matching If-None-Match
 * gets a not-modified reply. Downloads either go through priority resolution over the children or
 * are passed to the remote handler. Publishing, deleting and tag changes are forwarded to a new
 * NpmLocalRepoHandler on the default deployment repository, whose work context thread pool is shut
 * down afterwards. Searches join local and remote child results.
 */
package org.talleto.addon.npm.repo;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.npm.repo.merge.NpmDownloadPackageHandler;
import org.talleto.addon.npm.repo.merge.NpmPackageMetadataMerger;
import org.talleto.addon.npm.repo.merge.NpmVersionMetadataMerger;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.BadRequestException;
import org.codehaus.jackson.JsonGenerator;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.handler.AbstractNpmRepoHandler;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;
import org.jalrenor.storage.binstore.common.Sha1ChecksumOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NpmVirtualRepoHandler extends AbstractNpmRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(NpmVirtualRepoHandler.class);

    /**
     * Used to look up the virtual repository and its descriptor by the id of the incoming Repo.
     */
    private InternalRepositoryService repoService;
    /**
     * Passed to the mergers and the download handler, and used directly for plain downloads and
     * for searches in remote children.
     */
    private NpmRemoteRepoHandler npmRemoteRepoHandler;

    @Autowired
    public NpmVirtualRepoHandler(NpmRemoteRepoHandler npmRemoteRepoHandler, InternalRepositoryService repoService) {
        this.npmRemoteRepoHandler = npmRemoteRepoHandler;
        this.repoService = repoService;
    }


    @Override
    public Response getPackageMetadata(Repo<NpmWorkContext> repo,
            final String name, final NpmRequestContext context, final boolean fullMetadata) {

        // A null merged result means the package was found in no child, and the caller gets a 404
        // whose JSON body has the error and reason fields of the npm registry error format.
        NpmPackageMetadata mergedResult = new NpmPackageMetadataMerger(repoService, repo, name, context,
                npmRemoteRepoHandler, fullMetadata)
                .getMergedResult(false);

        if (mergedResult == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                    .build();
        }

        return getConditionalNotModifiedResponse(context, mergedResult);
    }

    @Override
    public Response getVersionMetadata(Repo<NpmWorkContext> repo, String name,
            String version, NpmRequestContext context) {

        // Same flow as getPackageMetadata, but the merger is asked for its result with true
        // instead of false.
        NpmMetadata mergedResult = new NpmVersionMetadataMerger(repoService, repo, name, version, context,
                npmRemoteRepoHandler)
                .getMergedResult(true);

        if (mergedResult == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                    .build();
        }

        return getConditionalNotModifiedResponse(context, mergedResult);
    }

    /**
     * Download a npm package from a virtual repository. If priority resolution is enabled the download is resolved
     * by priority over the virtual repository's children. Otherwise the call is delegated to npmRemoteRepoHandler.
     *
     * @param repo     Target virtual repository
     * @param filename Virtual repo path
     * @param context  Client request context
     */
    @Override
    public Response download(Repo<NpmWorkContext> repo, String filename, NpmRequestContext context) {
        // The flag is read on every call, so each download picks the path that matches the current
        // setting.
        boolean priorityResolution = ConstantValues.npmDownloadByPriorityResolution.getBoolean();

        if (priorityResolution) {
            // The priority handler is given the resolved VirtualRepo object, not the Repo
            // parameter, so it can walk the children itself.
            return new NpmDownloadPackageHandler(repoService.virtualRepositoryByKey(repo.getId()), context, filename,
                    npmRemoteRepoHandler).download();
        } else {
            return npmRemoteRepoHandler.download(repo, filename, context);
        }
    }

    @Override
    public Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        // Null when the virtual repository has no default deployment repository, which is the only
        // case that rejects the write.
        Repo<NpmWorkContext> localRepo = getLocalRepo(repo);
        if (localRepo != null) {
            try {
                return new NpmLocalRepoHandler().putOrUpdatePackage(localRepo, name, context);
            } finally {
                // The work context was built for this call by createNpmRepo, so shutting its
                // thread pool down in finally ends its life with the request, whether the handler
                // returns or throws.
                localRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            log.warn("Unable to update/publish the npm package '{}' into the virtual repository '{}'.",
                    name, repo.getId());
            throw new BadRequestException("Unable to publish a package into a virtual repository.");
        }
    }

    @Override
    public Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename,
                                                        NpmRequestContext context) {
        Repo<NpmWorkContext> localRepo = getLocalRepo(repo);
        if (localRepo != null) {
            try {
                return new NpmLocalRepoHandler().deleteVersion(localRepo, name, filename, context);
            } finally {
                localRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            // The filename, not the package name, is logged here, because it identifies the
            // version being deleted.
            log.warn("Unable to delete the npm package '{}' from the virtual repository '{}'.",
                    filename, repo.getId());
            throw new BadRequestException("Unable to delete a package from a virtual repository.");
        }
    }

    @Override
    public Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        Repo<NpmWorkContext> localRepo = getLocalRepo(repo);
        if (localRepo != null) {
            try {
                return new NpmLocalRepoHandler().deletePackage(localRepo, name, context);
            } finally {
                localRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            log.warn("Unable to delete the npm package '{}' from the virtual repository '{}'.",
                    name, repo.getId());
            throw new BadRequestException("Unable to delete a package from a virtual repository.");
        }
    }

    @Override
    public Stream<SearchResultsHelper.NewSearch> search(Repo<NpmWorkContext> repo, String text,
                                                        Integer size, NpmRequestContext context) {
        // An unknown key gives an empty stream instead of an error, so the search simply finds
        // nothing.
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repo.getId());
        if (virtualRepo == null) {
            log.info("Requested unknown repository {}", repo.getId());
            return Stream.empty();
        }

        // Both streams are lazy: no child is searched until the combined stream is consumed. Local
        // results come before remote ones in the concatenation that latestVersionsOnce then
        // reduces.
        Stream<SearchResultsHelper.NewSearch> localStream = getLocalResults(text, size, context, virtualRepo);
        Stream<SearchResultsHelper.NewSearch> remoteStream = getRemoteResults(text, size, context, virtualRepo);

        return SearchResultsHelper.latestVersionsOnce(Stream.concat(localStream, remoteStream));

    }

    private Stream<SearchResultsHelper.NewSearch> getRemoteResults(String text, Integer size, NpmRequestContext context,
                                                                   VirtualRepo virtualRepo) {
        // Each resolved remote child becomes a Repo built from its key. Null entries in the
        // combined per-child results are dropped.
        return virtualRepo
                .getResolvedRemoteRepos()
                .stream()
                .map(it -> createChildRepoParam(it.getKey()))
                .flatMap(it -> npmRemoteRepoHandler.search(it, text, size, context))
                .filter(Objects::nonNull);
    }

    private Stream<SearchResultsHelper.NewSearch> getLocalResults(String text, Integer size, NpmRequestContext context,
                                                                  VirtualRepo virtualRepo) {
        // A new NpmLocalRepoHandler is created for each local child, and null results are filtered
        // out as with the remote children.
        return virtualRepo
                .getResolvedLocalRepos()
                .stream()
                .map(it -> createChildRepoParam(it.getKey()))
                .flatMap(it -> new NpmLocalRepoHandler().search(it, text, size, context))
                .filter(Objects::nonNull);
    }

    private Repo<NpmWorkContext> createChildRepoParam(String key) {
        // Child Repo objects for search come from the service factory rather than from
        // createNpmRepo.
        return NpmArtifactoryService.factoryServiceForRepo(key);
    }

    <T> Response getConditionalNotModifiedResponse(NpmRequestContext requestContext, T npmMetadata) {
        // The etag stays null if hashing fails. The metadata is then still sent in full, just
        // without a usable ETag.
        String etag = null;
        // Wrapping a NullOutputStream means the JSON is only hashed and never stored, which keeps
        // the cost of computing the ETag to one serialization.
        Sha1ChecksumOutputStream sha1ChecksumOutputStream = new Sha1ChecksumOutputStream(new NullOutputStream());
        try {
            try {
                // Closing the generator first flushes its buffered JSON into the checksum stream.
                // The checksum stream is then closed in the outer finally so the hash covers every
                // byte.
                try (JsonGenerator shaGenerator = JacksonFactory.createJsonGenerator(sha1ChecksumOutputStream)) {
                    shaGenerator.writeObject(npmMetadata);
                }
            } finally {
                sha1ChecksumOutputStream.close();
            }
            // The checksum is read once the stream has been closed
            etag = sha1ChecksumOutputStream.getSha1();
            // A match skips serializing the body a second time and returns the inherited
            // not-modified response.
            if (isNotModified(requestContext.httpHeaders, etag)) {
                return buildNotModifiedResponse(etag);
            }
        } catch (IOException e) {
            // The error message goes out at error level and the stack trace only at debug level.
            // Either way, processing falls through to a normal 200 reply.
            log.error("Unable to calculate the checksum of the npm metadata: {}", e.getMessage());
            log.debug("Unable to calculate the checksum of the npm metadata: {}", e.getMessage(), e);
        }

        // The body is written when the container streams the response, so the metadata is
        // serialized a second time here. Closing the output stream in finally happens even if
        // writing fails.
        StreamingOutput streamingOutput = outputStream -> {
            try {
                JsonGenerator jsonGenerator = JacksonFactory.createJsonGenerator(outputStream);
                jsonGenerator.writeObject(npmMetadata);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        };

        Response.ResponseBuilder response = Response.ok(streamingOutput)
                .type(MediaType.APPLICATION_JSON_TYPE);

        // The inherited header update receives the etag as computed, which may be null after a
        // hashing failure.
        updateResponseHeaders(etag, response);

        return response.build();
    }

    private boolean isNotModified(HttpHeaders httpHeaders, String etag) {
        // A blank hash never counts as a match, so failed hashing can never produce a 304.
        if (StringUtils.isBlank(etag)) {
            return false;
        }
        List<String> requestHeaders = httpHeaders.getRequestHeader(HttpHeaders.IF_NONE_MATCH);
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            // Only the first If-None-Match value is compared, and it must equal the hash string
            // exactly. For example, a header listing two tags in one value, or a weak-tag form, is
            // treated as not matching.
            String requestIfNoneMatch = requestHeaders.get(0);
            return etag.equals(requestIfNoneMatch);
        }
        return false;
    }

    @Override
    public Response getTags(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        // Reading tags still requires a default deployment repository, although the tags
        // themselves come from a full merge across all children.
        Repo<NpmWorkContext> defaultLocalRepo = getLocalRepo(repo);
        if (defaultLocalRepo != null) {
            try {
                NpmPackageMetadata mergedResult = new NpmPackageMetadataMerger(repoService, repo, name, context,
                        npmRemoteRepoHandler, true)
                        .getMergedResult(false);
                if (mergedResult == null) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                            .build();
                }
                // Only the dist-tags part of the merged metadata is returned, and no ETag or
                // conditional check is applied.
                return Response.ok(mergedResult.distTags).build();
            } finally {
                defaultLocalRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            log.warn("Unable to list npm tag/s at virtual repository '{}:'{}', please select default local repository'.",
                    name, repo.getId());
            throw new BadRequestException("Unable to list npm tag/s at virtual repository, please select default local repository.");
        }
    }

    @Override
    public boolean isMetadataAvailable(Response res) {
        // True only for a status below 400 whose entity is an NpmPackageMetadata with a non-empty
        // dist-tags map. For example, a 200 from getConditionalNotModifiedResponse carries a
        // StreamingOutput entity and so yields false.
        return res.getStatus() < 400 && res.getEntity() != null && res.getEntity() instanceof NpmPackageMetadata &&
                ((NpmPackageMetadata) res.getEntity()).distTags != null &&
                !((NpmPackageMetadata) res.getEntity()).distTags.getMap().isEmpty();
    }

    @Override
    public Response attachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        // Same forwarding pattern as putOrUpdatePackage: the default deployment repository does
        // the work, and its work context pool is shut down afterwards.
        Repo<NpmWorkContext> localRepo = getLocalRepo(repo);
        if (localRepo != null) {
            try {
                return new NpmLocalRepoHandler().attachTag(localRepo, name, context, tag);
            } finally {
                localRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            log.warn("Unable to manipulate npm tag/s at virtual repository '{}:'{}', please select default local repository'.",
                    name, repo.getId());
            throw new BadRequestException("Unable to manipulate npm tag/s at virtual repository, please select default local repository.");
        }
    }

    @Override
    public Response detachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        // Mirrors attachTag, forwarding the removal to the default deployment repository.
        Repo<NpmWorkContext> localRepo = getLocalRepo(repo);
        if (localRepo != null) {
            try {
                return new NpmLocalRepoHandler().detachTag(localRepo, name, context, tag);
            } finally {
                localRepo.getWorkContext().shutdownThreadPool();
            }
        } else {
            log.warn("Unable to manipulate npm tag/s at virtual repository '{}:'{}', please select default local repository'.",
                    name, repo.getId());
            throw new BadRequestException("Unable to manipulate npm tag/s at virtual repository, please select default local repository.");
        }
    }


    private Repo<NpmWorkContext> getLocalRepo(Repo<NpmWorkContext> virtualRepo) {
        // The descriptor is looked up by the virtual repository's id so its configured default
        // deployment target can be read.
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(virtualRepo.getId());
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo != null) {
            return createNpmRepo(defaultDeploymentRepo.getKey());
        }
        return null;
    }

    private Repo<NpmWorkContext> createNpmRepo(String repoKey) {
        // Each call builds a root path for the key and a new work context. Callers own that
        // context and must shut its thread pool down.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NpmPackageWorkContext workContext = new NpmPackageWorkContext(repoPath);
        return new NpmArtifactoryService(workContext, repoKey);
    }
}
