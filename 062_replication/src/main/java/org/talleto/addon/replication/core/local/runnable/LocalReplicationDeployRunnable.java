/*
 * Replicates one local repository item to a remote target by HTTP PUT, running as a task that
 * authenticates as system while it works. The item's path picks the route: a checksum file is sent
 * as a plain-text body built from the file it belongs to under that repository's checksum policy,
 * while any other file is streamed from binary storage with metadata and checksum headers. For
 * large files on targets after v250, a body-less checksum deploy is tried first. Every PUT goes
 * through executeRequest, which accepts only listed status codes, counts the deploy and records a
 * traffic entry on success, and logs the error otherwise.
 */
package org.talleto.addon.replication.core.local.runnable;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.exception.CancelException;
import org.talleto.fs.FileInfo;
import org.talleto.io.checksum.policy.ChecksumPolicy;
import org.talleto.mime.MavenNaming;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.traffic.TrafficService;
import org.talleto.traffic.entry.DownloadEntry;
import org.talleto.util.HttpUtils;
import org.talleto.version.ArtifactoryVersion;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReplicationDeployRunnable extends BaseLocalReplicationRunnable {
    private static final Logger log = LoggerFactory.getLogger(LocalReplicationDeployRunnable.class);

    private final InternalRepositoryService repoService;
    /**
     * Used by logDeploySuccess to record the traffic entry; executeRequest looks up its own
     * instance only to decide whether to resolve the remote address.
     */
    private final TrafficService trafficService;

    public LocalReplicationDeployRunnable(ReplicationContext<LocalReplicationSettings> context,
            LocalOperationContext operationCtx) {
        super(context, operationCtx);

        // Runs before the bean lookups, so a missing context fails with a clear
        // IllegalArgumentException instead of a NullPointerException inside
        // artifactoryContext().beanForType.
        validateContext();

        repoService = artifactoryContext().beanForType(InternalRepositoryService.class);
        trafficService = artifactoryContext().beanForType(TrafficService.class);
    }

    @Override
    public void run() {
        // System authentication covers the repository and binary reads below; the finally block
        // clears it so the security context does not outlive this task on the running thread.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleDeploy();
        } catch (CancelException ce) {
            status().debug("Cancelling the deployment of '" + repoPath()
                    + " on Url:" + settings().getUrl() + "': " + ce.getMessage(), log);
        } catch (Exception e) {
            status().error("Error occurred while issuing a deploy command on '" + repoPath() + " on Url:" +
                    settings().getUrl() + "': " + e.getMessage(), e, log);
        } finally {
            artifactoryContext().getSecurityService().nullifyContext();
        }
    }

    /**
     * Each failed check throws from the constructor, so a runnable is never built over an
     * incomplete context.
     */
    private void validateContext() {
        if (artifactoryContext() == null) {
            throw new IllegalArgumentException("Artifactory context cannot be null");
        }
        if (status() == null) {
            throw new IllegalArgumentException("Replication context status holder cannot be null");
        }
        if (executor() == null) {
            throw new IllegalArgumentException("Replication context request executor cannot be null");
        }
        if (counter() == null) {
            throw new IllegalArgumentException("Replication context counter cannot be null");
        }
        if (target() == null) {
            throw new IllegalArgumentException("Replication context target cannot be null");
        }
        if (settings() == null) {
            throw new IllegalArgumentException("Replication context settings cannot be null");
        }
    }

    private void handleDeploy() throws IOException  {
        String operationPath = repoPath().getPath();
        if (NamingUtils.isChecksum(operationPath)) {
            deployChecksum();
        } else {
            deployArtifact();
        }
    }

    private void deployChecksum() throws IOException {
        status().status("Deploying checksum item: " + repoPath().getId() + " on Url:" + settings().getUrl(), log);
        // For example, the path "a/b.jar.sha1" gives the container "a/b.jar" in the same
        // repository and the checksum type "sha1".
        RepoPath checksumContainer =
                InternalRepoPathFactory.create(repoPath().getRepoKey(), PathUtils.stripExtension(repoPath().getPath()));
        String checksumType = PathUtils.getExtension(repoPath().getPath());

        RepoResourceInfo checksumContainerInfo = repoService.getFileInfo(checksumContainer);

        HttpPut putMethod = createPutMethod();

        // ChecksumType.valueOf needs the extension to match a constant name exactly; any other
        // extension throws IllegalArgumentException, which run reports as an error.
        String checksumValue = itemChecksumAccordingToPolicy(checksumContainerInfo, ChecksumType.valueOf(checksumType));
        HttpEntity requestEntity = getStringRequestEntity(checksumValue, "text/plain");
        putMethod.setEntity(requestEntity);

        // The size reported to traffic is the UTF-8 byte count of the checksum text, and only 201
        // counts as success.
        executeRequest(putMethod, checksumValue.getBytes(Charsets.UTF_8).length, 201);
    }

    private void deployArtifact() throws IOException {
        // A missing item or a Maven metadata file ends the task without any request and without
        // touching the deploy counter.
        if (!repoService.exists(repoPath())) {
            status().error("Unable to find artifact '" + repoPath() + " on Url:" +
                    settings().getUrl() + "' to deploy.", log);
            return;
        }

        if (MavenNaming.isMavenMetadata(repoPath().getPath())) {
            status().debug("Maven metadata file '" + repoPath() + " on Url:" +
                    settings().getUrl() + "' ignored.", log);
            return;
        }

        status().status("Deploying item: " + repoPath().getId(), log);

        FileInfo fileInfo = repoService.getFileInfo(repoPath());
        // The size is compared in whole KB and size/1024 truncates: with a minimum of 10, a
        // 10,239-byte file gives 9 and goes straight to the full upload, while 10,240 bytes gives
        // 10 and qualifies.
        if (target().version.after(ArtifactoryVersion.v250) &&
                ConstantValues.replicationChecksumDeployMinSizeKb.getLong() <= (fileInfo.getSize() / 1024)) {
            // A false result, meaning any status other than 201, falls through to the full upload
            // below on a new PUT.
            if (tryArtifactChecksumDeploy(fileInfo)) {
                return;
            }
        }

        HttpPut putMethod = createPutMethod();
        // The source item's timestamps and user names travel as header strings so the target
        // receives the same metadata.
        putMethod.addHeader("X-Artifactory-Last-Modified", Long.toString(fileInfo.getLastModified()));
        putMethod.addHeader("X-Artifactory-Created", Long.toString(fileInfo.getCreated()));
        putMethod.addHeader("X-Artifactory-Created-By", fileInfo.getCreatedBy());
        putMethod.addHeader("X-Artifactory-Modified-By", fileInfo.getModifiedBy());

        // The policy may yield a blank value, in which case that header is left out rather than
        // sent empty.
        addChecksumHeader(putMethod, "X-Checksum-Sha1", itemChecksumAccordingToPolicy(fileInfo, ChecksumType.sha1));
        addChecksumHeader(putMethod, "X-Checksum-Md5", itemChecksumAccordingToPolicy(fileInfo, ChecksumType.md5));

        InputStream elementInputStream = null;
        try {
            // The binary is fetched by the file's SHA-1 and wrapped with the known size, so the
            // entity has a fixed content length; the finally block closes the stream whether the
            // request succeeds, fails or throws.
            elementInputStream = artifactoryContext().beanForType(BinaryService.class).
                    getBinary(fileInfo.getSha1());
            HttpEntity requestEntity = new InputStreamEntity(elementInputStream, fileInfo.getSize());
            putMethod.setEntity(requestEntity);

            // Full uploads accept 202 as well as 201.
            executeRequest(putMethod, fileInfo.getSize(), 201, 202);
        } finally {
            IOUtils.closeQuietly(elementInputStream);
        }
    }

    /**
     * Sends no body, only the X-Checksum-Deploy flag and the stored SHA-1 taken directly rather
     * than through the checksum policy, and reports true only on 201. The flag also makes
     * executeRequest log a failure as a debug retry notice instead of an error.
     */
    private boolean tryArtifactChecksumDeploy(FileInfo fileInfo) throws IOException {
        HttpPut putMethod = createPutMethod();
        putMethod.addHeader("X-Checksum-Deploy",  Boolean.TRUE.toString());
        ChecksumsInfo checksumsInfo = fileInfo.getChecksumsInfo();
        putMethod.addHeader("X-Checksum-Sha1", checksumsInfo.getSha1());

        return executeRequest(putMethod, fileInfo.getSize(), 201);
    }

    private HttpPut createPutMethod() {
        // The URL is the settings URL, a slash and the repository-relative path, query-encoded;
        // the local repository key is not part of it.
        String encodedUrl = HttpUtils.encodeQuery(settings().getUrl() + "/" + repoPath().getPath());
        return new HttpPut(encodedUrl);
    }

    /**
     * Finds the local repository that owns the item and lets its checksum policy choose, from the
     * item's stored checksums, the value for the requested type.
     */
    private String itemChecksumAccordingToPolicy(RepoResourceInfo itemInfo, ChecksumType type) {
        RepoPath itemInfoRepoPath = itemInfo.getRepoPath();
        LocalRepo localRepo = repoService.localRepositoryByKey(itemInfoRepoPath.getRepoKey());
        ChecksumPolicy checksumPolicy = localRepo.getChecksumPolicy();
        ChecksumsInfo checksumsInfo = itemInfo.getChecksumsInfo();
        Set<ChecksumInfo> checksums = checksumsInfo.getChecksums();
        return checksumPolicy.getChecksum(type, checksums, itemInfoRepoPath);
    }

    private void addChecksumHeader(HttpPut putMethod, String header, String checksumValue) {
        if (StringUtils.isNotBlank(checksumValue)) {
            putMethod.addHeader(header, checksumValue);
        }
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) throws UnsupportedEncodingException {
        // The utf-8 charset in the content type makes the body bytes match the UTF-8 length that
        // deployChecksum passes as the content size.
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    /**
     * acceptableResponses must be in ascending order because Arrays.binarySearch assumes a sorted
     * array; callers pass {201} or {201, 202}. The start time is taken before the headers are
     * added, so the recorded duration spans the whole call.
     */
    private boolean executeRequest(HttpPut putMethod, long contentLength, int... acceptableResponses)
            throws IOException {
        long start = System.currentTimeMillis();
        addHeadersOfPastOrigins(putMethod);
        // try-with-resources closes the response on every path, including after an error body has
        // been read.
        try(CloseableHttpResponse response = executor().execute(putMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                TrafficService trafficService = ContextHelper.get().beanForType(TrafficService.class);
                String remoteAddress = "";
                // The remote address is resolved only while the traffic service is active;
                // otherwise the entry carries an empty string.
                if(trafficService.isActive()) {
                    remoteAddress = HttpUtils.resolveResponseRemoteAddress(response);
                }
                logDeploySuccess(start, contentLength, remoteAddress);
                return true;
            } else {
                // The failure log is chosen by whether this PUT carries X-Checksum-Deploy=true,
                // which only tryArtifactChecksumDeploy sets.
                Header checksumDeployHeader = putMethod.getFirstHeader("X-Checksum-Deploy");
                if (checksumDeployHeader != null && Boolean.TRUE.toString().equals(checksumDeployHeader.getValue())) {
                    logChecksumDeployError(response);
                } else {
                    logDeployError(response);
                }
            }
        }
        return false;
    }

    private void logDeploySuccess(long requestStartTime, long contentSize, String remoteAddress) {
        status().status("Successfully deployed item: " + repoPath().getId() + " on Url:" +
                settings().getUrl(), log);
        counter().incrementDeploy();

        // The entry holds the item id, the given size, the milliseconds since the request started
        // and the remote address.
        DownloadEntry downloadEntry =
                new DownloadEntry(repoPath().getId(), contentSize,
                        System.currentTimeMillis() - requestStartTime, remoteAddress);
        trafficService.handleTrafficEntry(downloadEntry);
    }

    private void logDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Error while deploying item '" + repoPath() + " on Url:" +
                settings().getUrl() + " ': " + response.getStatusLine().getReasonPhrase() + " [" +
                response.getStatusLine().getStatusCode() + "]";
        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);
        // The response body is read only at trace level, since it is needed solely for that
        // message.
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

    private void logChecksumDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Checksum deployment failed for item '" + repoPath().getId() + " on Url:" +
                settings().getUrl() + "': " + response.getStatusLine().getReasonPhrase() +
                ". Retrying with normal deployment.";
        // Recorded at debug rather than as an error, because deployArtifact goes on to a full
        // upload after this failure.
        status().setDebug(errorMessage, response.getStatusLine().getStatusCode(), log);
        if (log.isTraceEnabled()) {
            log.trace(errorMessage + "\n" + EntityUtils.toString(response.getEntity()));
        }
    }

    @Override
    public EventType type() {
        return EventType.DEPLOY;
    }
}
