/*
 * Validates a file spec, confirms the source artifact exists and reads its checksum, then passes
 * the artifact's stream to a strategy chosen by the resolver and gathers the outcome in a status
 * holder. The synchronous path returns that status. Validation failures arrive as the status
 * carried by StatusHasErrorException. The streaming path registers a writer over the caller's
 * output stream and passes its id to the strategy. It then writes a success or error response
 * built by the writer service and closes the writer. The private distribution step catches
 * strategy and stream failures and records them with HTTP codes instead of throwing.
 */
package org.talleto.addon.distribution;

import java.io.OutputStream;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.replicator.exceptions.ReplicatorException;
import org.talleto.addon.common.writer.ArtifactDistributionStatusWriterService;
import org.talleto.addon.common.writer.WriterWrapper;
import org.talleto.addon.distribution.strategy.DistributeArtifactResponse;
import org.talleto.addon.distribution.strategy.DistributionStrategyResolver;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.UnauthorizedException;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.resource.replication.StatusHasErrorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DistributionAddonImpl implements DistributionAddon {

    private static final Logger log = LoggerFactory.getLogger(DistributionAddonImpl.class);

    @Autowired
    private ArtifactDistributionStatusWriterService writerService;

    @Autowired
    private DistributionStrategyResolver strategyResolver;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public BasicStatusHolder distributeArtifact(@Nonnull FileSpec fileSpec, String delegateToken, String auth) {
        try {
            String checksum = validateFileAndGetChecksum(fileSpec);
            DistributeArtifactResponse distributeResponse =
                    distributeArtifact(fileSpec, delegateToken, auth, checksum, null, null);
            return distributeResponse.getStatusHolder();
        } catch (StatusHasErrorException e) {
            // The thrown status already holds the error recorded during validation, so it is
            // returned in place of a distribution result.
            return e.getStatus();
        }
    }

    /**
     * The checksum is taken as given and is not validated here, unlike the synchronous path.
     */
    @Override
    public void distributeArtifactStreaming(@Nullable String fileTransactionId, @Nonnull FileSpec fileSpec,
            String delegateToken, String auth, String checksum, OutputStream outputStream) {
        WriterWrapper writerWrapper = null;
        try {
            log.debug("Distributing artifact from {} to {}", fileSpec.getSourcePath(),
                    fileSpec.getTargetArtifactoryUrl() + "/" + fileSpec.getTargetPath());
            writerWrapper = writerService.createAndAddWriter(outputStream);
            DistributeArtifactResponse distributeResponse =
                    distributeArtifact(fileSpec, delegateToken, auth, checksum, writerWrapper.getId(), fileTransactionId);
            // Unregisters the writer once the strategy returns. The response below is still
            // written through the wrapper itself, and the finally block removes the writer again
            // on every path.
            writerService.removeWriter(writerWrapper);
            BasicStatusHolder statusHolder = distributeResponse.getStatusHolder();
            // The error response carries the transaction id, which is set only when a
            // ReplicatorException was caught. The success response carries the file size, which is
            // null when the size was not learned.
            String response = statusHolder.hasErrors() ?
                    writerService.generateErrorResponse(statusHolder, distributeResponse.getFileTransactionId()) :
                    writerService.generateSuccessResponse(statusHolder, distributeResponse.getFileSize());
            writerWrapper.write(response);
        } catch (Exception e) {
            log.error("Distribute artifact by streaming failed. Artifact:" + fileSpec.getSourcePath(), e);
            // Any failure is wrapped and rethrown, including one from writing the final response,
            // after the finally block has closed the writer or stream.
            throw new RuntimeException("Distribute artifact by streaming failed. Artifact:" + fileSpec.getSourcePath(),
                    e);
        } finally {
            // A non-null wrapper means the writer was created, so the wrapper is closed. Otherwise
            // creation failed and the raw output stream is closed directly, so it is closed on
            // every path.
            if (writerWrapper != null) {
                writerService.removeWriter(writerWrapper);
                IOUtils.closeQuietly(writerWrapper);
            } else {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Runs three checks in order and stops at the first failure: spec validity, artifact
     * existence, then checksum lookup. Each failure throws with the shared status holder.
     */
    public String validateFileAndGetChecksum(@Nonnull FileSpec fileSpec) throws StatusHasErrorException {
        BasicStatusHolder status = new BasicStatusHolder();
        if (invalidFileSpec(fileSpec, status)) {
            throw new StatusHasErrorException(status);
        }

        RepoPath sourceRepoPath = RepoPathFactory.create(fileSpec.getSourcePath());
        if (artifactNotFound(status, sourceRepoPath)) {
            throw new StatusHasErrorException(status);
        }

        // Prefers SHA-256 and falls back to SHA-1, so an artifact with both yields its SHA-256.
        String checksum = getArtifactChecksum(sourceRepoPath, status);
        if (StringUtils.isBlank(checksum)) {
            throw new StatusHasErrorException(status);
        }

        return checksum;
    }

    /**
     * The artifact stream is opened here, and try-with-resources closes it once the strategy
     * returns or throws. Caught exceptions become status codes: a RepoRejectException keeps its
     * own code, such as 403 for an Xray block. Forbidden maps to 403, unauthorized to 401, and
     * anything else is recorded with the exception.
     */
    private DistributeArtifactResponse distributeArtifact(FileSpec fileSpec, String delegateToken, String auth,
            String checksum, String writerId, @Nullable String fileTransactionId) {
        BasicStatusHolder status = new BasicStatusHolder();
        RepoPath sourceRepoPath = RepoPathFactory.create(fileSpec.getSourcePath());
        try (ResourceStreamHandle artifactStreamHandle = getArtifactInputStream(sourceRepoPath)) {
            // The resolver reads the handle's size to pick a strategy, and the same open handle is
            // then streamed by that strategy.
            return strategyResolver.getDistributionStrategy(artifactStreamHandle).distributeArtifact(delegateToken,
                    status, checksum, auth, fileSpec, artifactStreamHandle, writerId, fileTransactionId);
        } catch (ReplicatorException e) {
            status.error(e.getMessage(), e, log);
            // Only this branch keeps a file transaction id in the response.
            return new DistributeArtifactResponse(status, e.getFileTransactionId());
        } catch (RepoRejectException e) {
            status.error(e.getMessage(), e.getErrorCode(), log);
        } catch (ForbiddenWebAppException e) {
            status.error(e.getMessage(), HttpStatus.SC_FORBIDDEN, log);
        } catch (UnauthorizedException e) {
            status.error(e.getMessage(), HttpStatus.SC_UNAUTHORIZED, log);
        } catch (Exception e) {
            status.error(e.getMessage(), e, log);
        }

        // Reached only after a non-replicator exception. The status then holds the recorded error,
        // and size and transaction id stay null.
        return new DistributeArtifactResponse(status);
    }

    private boolean artifactNotFound(BasicStatusHolder status, RepoPath sourceRepoPath) {
        if (!repositoryService.exists(sourceRepoPath)) {
            // A missing artifact is reported as 400, a client error, rather than 404.
            status.error("Artifact not found " + sourceRepoPath.toPath(), HttpStatus.SC_BAD_REQUEST, log);
            return true;
        }

        return false;
    }

    private String getArtifactChecksum(RepoPath repoPath, BasicStatusHolder status) {
        try {
            ChecksumsInfo checksumsInfo = repositoryService.getFileInfo(repoPath).getChecksumsInfo();
            // orElseGet reads SHA-1 only when SHA-256 is null. If both are null the result is
            // null.
            return Optional.ofNullable(checksumsInfo.getSha256()).orElseGet(checksumsInfo::getSha1);
        } catch (FileExpectedException e) {
            // A FileExpectedException from the lookup is recorded as 400, and null is returned so
            // the caller throws.
            status.error(e.getMessage(), HttpStatus.SC_BAD_REQUEST, log);
            return null;
        }
    }

    private boolean invalidFileSpec(FileSpec fileSpec, BasicStatusHolder status) {
        try {
            fileSpec.validate();
            return false;
        } catch (IllegalArgumentException e) {
            status.error(e.getMessage(), HttpStatus.SC_BAD_REQUEST, log);
            return true;
        }
    }

    private ResourceStreamHandle getArtifactInputStream(RepoPath path) throws RepoRejectException {
        if (getXrayAddon().isDownloadBlocked(path)) {
            // Every "-cache" in the repo key is removed for the message, so "libs-cache" is
            // reported as "libs".
            throw new RepoRejectException("Repository '" + path.getRepoKey().replaceAll("-cache", "") +
                    "' blocked the transfer of artifact '" + path.getPath() + " due to its Xray blocking policy.",
                    HttpStatus.SC_FORBIDDEN);
        }
        return repositoryService.getResourceStreamHandle(path);
    }

    private XrayAddon getXrayAddon() {
        // The Xray addon is looked up from the addons manager on each call rather than held in a
        // field.
        return addonsManager.addonByType(XrayAddon.class);
    }
}
