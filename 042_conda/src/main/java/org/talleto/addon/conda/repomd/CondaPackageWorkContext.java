/*
 * Serves a compressed repodata.json.bz2 for a Conda repository. It finds the matching
 * repodata.json and bzip2-compresses it while the HTTP response body is written. getBz2RepoData
 * resolves the json path and checks repository kinds in order: local, remote, then virtual, with a
 * 400 error when none matches. Local repositories get a generated noarch index when their noarch
 * file is missing. Remote repositories fetch the .bz2 path directly through
 * CondaArtifactoryService. Virtual repositories rebuild their merged index when the cached one is
 * missing or expired. Compression is deferred inside a StreamingOutput, which closes the source
 * stream when it finishes.
 */
package org.talleto.addon.conda.repomd;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.conda.repo.CondaVirtualRepositoryHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.fs.RepoResource;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.StringInputStream;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.model.RepoData;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;
import org.jalrenor.repomd.conda.utils.CondaUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CondaPackageWorkContext extends PackageWorkContext implements CondaWorkContext {
    private static final Logger log = LoggerFactory.getLogger(CondaPackageWorkContext.class);
    private InternalRepositoryService repoService;
    /**
     * Set only by the single-argument constructor; the two-argument constructor leaves it null.
     */
    private String tempPathPrefix;

    public CondaPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
        repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        // Millisecond time plus a random UUID make the prefix unique for each instance, in the
        // form "_tmp-repodata-<millis>-<uuid>".
        tempPathPrefix = "_tmp-repodata-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
    }

    public CondaPackageWorkContext(RepoPath repoPath, InternalRepositoryService repoService) {
        super(repoPath);
        this.repoService = repoService;
    }

    public Response getBz2RepoData(String repoKey, String repoDataBZPath,
            CondaRequestContext condaRequestContext) {
        // When the .bz2 path cannot be mapped to a json path, the response is 404.
        String repoDataJsonPath = CondaUtils.resolveRepoDataPathFromRepoDataBZPath(repoDataBZPath);
        if (StringUtils.isBlank(repoDataJsonPath)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        RepoPath repoDataJsonRepoPath = new RepoPathImpl(repoKey, repoDataJsonPath);

        // This service is used for existence checks on local repositories and for remote
        // downloads.
        Repo<CondaWorkContext> repo = new CondaArtifactoryService(this, repoKey);
        LocalRepo localRepo = repoService.localRepositoryByKey(repoKey);
        // The first matching kind wins, so a key found as local is never tried as remote or
        // virtual.
        if (localRepo != null) {
            return getBZRepodataFromLocalRepo(repo, repoService.localRepositoryByKey(repoKey), repoDataJsonRepoPath);
        }
        RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(repoKey);
        if (remoteRepo != null) {
            // Remote repositories get the original .bz2 path with the client's headers, not the
            // json path, and the redirect-disable header is set to "false".
            return repo.download(new DownloadContext(repoDataBZPath, condaRequestContext.getHttpHeaders())
                    .header("artifactory.disableRedirect", "false"));
        }
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            return getBZRepodataFromVirtualRepo(virtualRepo, repoDataJsonRepoPath);
        }
        return Response.status(Response.Status.BAD_REQUEST).entity("Could not find repo " + repoKey).build();
    }

    public String getTempPathPrefix() {
        return tempPathPrefix;
    }

    private Response getBZRepodataFromLocalRepo(Repo<CondaWorkContext> repo, LocalRepo localRepo,
            RepoPath repoDataJsonRepoPath) {
        // A missing noarch index is answered with newly built noarch repodata instead of a 404, so
        // clients can still read an index for that folder.
        if (isBlankNoArchRequest(repo, repoDataJsonRepoPath)) {
            CondaMetadataIndexer indexer = new CondaMetadataIndexer();
            RepoData noarchRepoData = indexer.createNewRepoData("noarch");
            try {
                StreamingOutput bz2StreamingOutput = getStreamingOutput(
                        new StringInputStream(JsonUtils.getInstance().valueToString(noarchRepoData)));
                return Response.ok(bz2StreamingOutput).type("application/x-bzip2").build();
            } catch (UncheckedIOException e) {
                log.error("Error creating InputStream from repodata.json.bz due to {}", e.getMessage());
                log.debug("", e);
                return Response.serverError().entity(
                        "Error creating InputStream from repodata.json.bz,\nPlease refer to the logs for further "
                                + "details").build();
            }
        }
        return getBZRepodataResponse(localRepo, repoDataJsonRepoPath);
    }

    private boolean isBlankNoArchRequest(Repo<CondaWorkContext> repo, RepoPath repoDataJsonRepoPath) {
        // For example, a missing "noarch/repodata.json" returns true, while a missing
        // "linux-64/repodata.json" returns false and later results in 404.
        return !repo.exists(repoDataJsonRepoPath.getPath()) && repoDataJsonRepoPath.getPath().endsWith("noarch/repodata.json");
    }

    private Response getBZRepodataFromVirtualRepo(VirtualRepo virtualRepo,
            RepoPath repoDataJsonRepoPath) {
        RepoResource resource = virtualRepo.getInfoFromVirtualCache(getDownloadRequestContext(repoDataJsonRepoPath));
        // A missing or expired cache entry is rebuilt and saved first, so the normal read below
        // finds fresh content.
        if (!resource.isFound() || virtualRepo.isCachedResourceExpired(resource)) {
            CondaVirtualRepositoryHandler condaVirtualRepositoryHandler = new CondaVirtualRepositoryHandler(
                    repoService);
            condaVirtualRepositoryHandler.createAndSaveMergedRepoData(repoDataJsonRepoPath, virtualRepo);
        }
        return getBZRepodataResponse(virtualRepo, repoDataJsonRepoPath);
    }

    private Response getBZRepodataResponse(org.talleto.repo.Repo repo, RepoPath repoDataJsonRepoPath) {
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoDataJsonRepoPath);
        // Both local and virtual repositories share this read path through the common repository
        // type.
        RepoResource resource = repo.getInfo(downloadRequestContext);

        if (!resource.isFound()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        try {
            ResourceStreamHandle resourceStreamHandle = repo.getResourceStreamHandle(downloadRequestContext, resource);
            InputStream repoDataJsonInputStream = resourceStreamHandle.getInputStream();
            // Wrapping only captures the stream; no bytes are read or compressed until the
            // response body is written.
            StreamingOutput bz2ContentStream = getStreamingOutput(repoDataJsonInputStream);
            if (repoDataJsonInputStream != null) {
                return Response.ok(bz2ContentStream).type("application/x-bzip2").build();
            }
            return Response.serverError().entity("Error retrieving repodata.json from " + repoDataJsonRepoPath).build();

        } catch (IOException | RepoRejectException e) {
            log.error("Unable to fetch repodata.json from repository {} due to {}", repo.getKey(), e.getMessage());
            log.error("", e);
            return Response.serverError().entity(
                    "Error creating InputStream from repodata.json.bz,\nPlease refer to the logs for further "
                            + "details").build();
        }
    }

    private DownloadRequestContext getDownloadRequestContext(RepoPath repoDataRepoPath) {
        // Redirects are disabled so the content is read directly instead of through a redirect
        // response.
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory
                .createInternalRequestDisableRedirect(repoDataRepoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    private StreamingOutput getStreamingOutput(InputStream repoDataContentInputStream) {
        // The input is consumed and closed on the first write, so each StreamingOutput can be
        // written only once.
        return output -> {
            try (CompressorOutputStream bZippedOut = new CompressorStreamFactory()
                    .createCompressorOutputStream("bzip2",
                            output)) {
                // Closing the compressor at the end of the try block completes the bzip2 data; a
                // CompressorException becomes an IOException for the caller writing the response.
                IOUtils.copyLarge(repoDataContentInputStream, bZippedOut);
            } catch (CompressorException e) {
                throw new IOException("Failed to compress repodata.json file contents to BZ2", e);
            } finally {
                // The source stream is closed on both success and failure.
                IOUtils.closeQuietly(repoDataContentInputStream);
            }
        };
    }
}
