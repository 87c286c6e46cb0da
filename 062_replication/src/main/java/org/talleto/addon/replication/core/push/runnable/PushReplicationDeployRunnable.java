/*
 * Pushes a file or checksum item to the target server with HTTP PUT. run() authenticates as
 * system, and handleDeploy() then picks the checksum path or the artifact path by the item's name.
 * Both paths build their PUT through createPutMethod and send it through executeRequest, which
 * adds past-origin headers, times the call and checks the status code. It then records success or
 * calls the checksum or regular error handler. For large enough files on a newer target, a
 * checksum-only PUT is tried first, and the binary is streamed only if that attempt is not
 * accepted.
 */
package org.talleto.addon.replication.core.push.runnable;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.monitoring.ReplicationMonitoringService;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.io.checksum.policy.ChecksumPolicy;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.api.request.ArtifactoryRequest;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.storage.binstore.service.BinaryService;
import org.talleto.traffic.TrafficService;
import org.talleto.traffic.entry.DownloadEntry;
import org.talleto.util.HttpUtils;
import org.talleto.version.ArtifactoryVersionProvider;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationDeployRunnable extends PushReplicationRunnableBase {

    private static final Logger log = LoggerFactory.getLogger(PushReplicationDeployRunnable.class);

    /**
     * Looked up once in the constructor after validation; used for existence checks, file info and
     * the repository checksum policy.
     */
    private final InternalRepositoryService repoService;
    /**
     * Receives a download entry for each successful PUT; whether it is active decides if the
     * remote address is resolved.
     */
    private final TrafficService trafficService;

    public PushReplicationDeployRunnable(
            ReplicationContext<PushReplicationSettings> context, PushOperationContext operationContext) {
        super(context, operationContext);
        // Must run before the bean lookups below, which dereference the context.
        validateContext();

        repoService = artifactoryContext().beanForType(InternalRepositoryService.class);
        trafficService = artifactoryContext().beanForType(TrafficService.class);
    }

    @Override
    public void run() {
        // The whole deploy runs as the system user; the finally block clears that security context
        // so the thread does not keep it after run() returns.
        artifactoryContext().getSecurityService().authenticateAsSystem();
        try {
            handleDeploy();
        } catch (Exception e){
            ReplicationMonitoringService replicationMonitoringService = 
                    artifactoryContext().beanForType(ReplicationMonitoringService.class);
            replicationMonitoringService.updateArtifactFailedToReplicate(context.settings.getReplicationJobID());
            handleException(e);
        } finally {
            artifactoryContext().getSecurityService().nullifyContext();
        }
    }

    @Override
    public ReplicationEventType type() {
        return ReplicationEventType.DEPLOY;
    }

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

    /**
     * Handles a deploy issue according to the replication type (regular or checksum replication)
     *
     * @throws IOException If the handle failed
     */
    private void handleDeploy() throws IOException {

        String operationPath = repoPath().getPath();
        // The split is by name only: a path that NamingUtils reports as a checksum is sent as a
        // text value, and every other path is sent as a file.
        if (NamingUtils.isChecksum(operationPath)) {
            deployChecksum();
        } else {
            deployArtifact();
        }
    }

    /**
     * Deploy a checksum representing a file decided in the repopath
     *
     * @throws java.io.IOException If an error occurs when connecting with target
     */
    private void deployChecksum() throws IOException {
        status().status("Deploying checksum item: " + repoPath().getId() + " on Url:" + settings().getUrl(), log);


        // The checksum file's path without its extension names the file it describes, and the
        // extension names the algorithm; for "lib/a.jar.sha1" the container is "lib/a.jar" and the
        // type is sha1.
        RepoPath checksumContainer = InternalRepoPathFactory
                .create(repoPath().getRepoKey(), PathUtils.stripExtension(repoPath().getPath()));
        String checksumType = PathUtils.getExtension(repoPath().getPath());
        RepoResourceInfo checksumContainerInfo = repoService.getFileInfo(checksumContainer);

        HttpPut putMethod = createPutMethod();
        // ChecksumType.valueOf throws an IllegalArgumentException when the extension matches no
        // constant name exactly; that ends in the exception branch of run().
        String checksumValue = itemChecksumAccordingToPolicy(checksumContainerInfo,
                ChecksumType.valueOf(checksumType));

        HttpEntity requestEntity = getStringRequestEntity(checksumValue, "text/plain");
        putMethod.setEntity(requestEntity);
        // The reported size is the UTF-8 byte count of the checksum string. Only 201 Created
        // counts as success here, unlike the 201 and 202 accepted for file uploads.
        executeRequest(putMethod, checksumValue.getBytes(Charsets.UTF_8).length, HttpStatus.SC_CREATED);
    }

    /**
     * Deploy an artifact file
     */
    private void deployArtifact() throws IOException {
        // A file that no longer exists locally is treated as done: the positive status is set and
        // no request is made.
        if (!repoService.exists(repoPath())) {
            status().debug("Unable to find artifact '" + repoPath() + "' locally when attempting to replicate to: "
                    + settings().getUrl(), log);
            setReplicationStatus(true);
            return;
        }

        status().status("Replicating file: " + buildRemoteUrl(), log);
        FileInfo fileInfo = repoService.getFileInfo(repoPath());

        // try using the checksum deploy as it should be much faster (if we are replicating to an artifactory
        // instance and a minimum size is configured)
        if ((target().version.after(ArtifactoryVersionProvider.v250.get())) &&
                (ConstantValues.replicationChecksumDeployMinSizeKb.getLong() <= (fileInfo.getSize() / 1024)) &&
                tryArtifactChecksumDeploy(fileInfo)) {
            // Reached only when the target version is after the v250 constant, the size in whole
            // KB is at least the configured minimum, and the checksum PUT was accepted. The KB
            // value uses integer division: 1536 bytes gives 1, so a minimum of 1 passes and a
            // minimum of 2 does not. Success was already recorded inside executeRequest.
            return;
            // else checksum deploy failed or is not used
        }

        // Reached when the checksum attempt was skipped or returned false. A new PUT is built
        // because the attempt's request carried the checksum-deploy headers.
        HttpPut putMethod = createPutMethodWithHeaders(fileInfo);


        // The binary is read by its SHA-1 from the binary service and streamed with the known size
        // as the content length; try-with-resources closes the stream once the response has been
        // handled.
        try (InputStream elementInputStream = artifactoryContext().beanForType(BinaryService.class).getBinary(fileInfo
                .getSha1())) {
            HttpEntity requestEntity = new InputStreamEntity(elementInputStream, fileInfo.getSize());
            putMethod.setEntity(requestEntity);

            // Acceptable codes must stay in ascending order because executeRequest uses a binary
            // search; 201 followed by 202 is ascending.
            executeRequest(putMethod, fileInfo.getSize(), HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED);
        }
    }

    /**
     * Try to deploy the artifact by checksum only
     *
     * @param fileInfo The info of the file to deploy
     * @return true if deployed successfully. False if failed
     * @throws IOException If an error occurs when connecting with target
     */
    private boolean tryArtifactChecksumDeploy(FileInfo fileInfo) throws IOException {
        HttpPut putMethod = createPutMethodWithHeaders(fileInfo);
        // executeRequest also checks this header to choose the checksum error handler instead of
        // the regular one.
        putMethod.addHeader("X-Checksum-Deploy", Boolean.TRUE.toString());
        putMethod.addHeader("X-Check-Binary-Existence-In-Filestore", Boolean.toString(
                settings().isCheckBinaryExistenceInFilestore()));

        // A false result means the target rejected the checksum-only deploy. A thrown IOException
        // instead propagates out of deployArtifact, and no full upload is attempted.
        return executeRequest(putMethod, fileInfo.getSize(), HttpStatus.SC_CREATED);
    }

    /**
     * Create PUT method and add all the relevant headers
     *
     * @param fileInfo The info of the item to send
     * @return the PUT method object
     */
    private HttpPut createPutMethodWithHeaders(FileInfo fileInfo) {
        HttpPut putMethod = createPutMethod();
        // The metadata headers come from the local file info; checksum headers follow only for
        // algorithms whose value is not blank.
        putMethod.addHeader("X-Artifactory-Last-Modified",
                Long.toString(fileInfo.getLastModified()));
        putMethod.addHeader("X-Artifactory-Created",
                Long.toString(fileInfo.getCreated()));
        putMethod.addHeader("X-Artifactory-Created-By",
                fileInfo.getCreatedBy());

        putMethod.addHeader("X-Artifactory-Modified-By", fileInfo.getModifiedBy());

        addChecksumHeader(putMethod, fileInfo, ChecksumType.sha1);
        addChecksumHeader(putMethod, fileInfo, ChecksumType.sha256);
        addChecksumHeader(putMethod, fileInfo, ChecksumType.md5);
        return putMethod;
    }

    /**
     * Create an empty put method object
     */
    private HttpPut createPutMethod() {
        String encodedUrl = buildRemoteUrl();
        return new HttpPut(encodedUrl);
    }

    /**
     * Build encoded remote url
     */
    private String buildRemoteUrl() {
        // Every PUT in this class and the "Replicating file" status message share this URL, so the
        // logged URL is the one requested.
        return HttpUtils.encodeQuery(settings().getUrl() + "/" + repoPath().getPath());
    }

    /**
     * The checksum is taken from the item's stored checksums through the checksum policy of the
     * local repository named by the item's own repo key.
     */
    private String itemChecksumAccordingToPolicy(RepoResourceInfo itemInfo,
            ChecksumType type) {
        RepoPath itemInfoRepoPath = itemInfo.getRepoPath();
        LocalRepo localRepo = repoService.localRepositoryByKey(itemInfoRepoPath.getRepoKey());
        ChecksumPolicy checksumPolicy = localRepo.getChecksumPolicy();
        ChecksumsInfo checksumsInfo = itemInfo.getChecksumsInfo();
        Set<ChecksumInfo> checksums = checksumsInfo.getChecksums();
        return checksumPolicy.getChecksum(type, checksums, itemInfoRepoPath);
    }

    private void addChecksumHeader(HttpPut putMethod, FileInfo fileInfo, ChecksumType checksumType) {
        String checksum = itemChecksumAccordingToPolicy(fileInfo, checksumType);
        // Blank values are left out rather than sent as empty headers.
        if (StringUtils.isNotBlank(checksum)) {
            putMethod.addHeader(ArtifactoryRequest.headerForChecksum(checksumType), checksum);
        }
    }

    private StringEntity getStringRequestEntity(String content, String mimeType) {
        return new StringEntity(content, ContentType.create(mimeType, "utf-8"));
    }

    /**
     * Execute the request toward the target Artifactory instance
     *
     * @param putMethod              The method to execute
     * @param contentLength          Content length to be deployed
     * @param acceptableResponses    Sorted response codes which are going to pass the status validation
     * @return Returns whether we succeeded
     * @throws java.io.IOException If an error occurs when connecting with target
     */
    private boolean executeRequest(HttpPut putMethod, long contentLength, int... acceptableResponses)
            throws IOException {
        // Past-origin headers are added here, so every PUT from this class carries them, whichever
        // method built it.
        addHeadersOfPastOrigins(putMethod);
        long start = System.currentTimeMillis();
        try (CloseableHttpResponse response = executor().execute(putMethod)) {
            // The measured duration covers only the time spent in execute.
            long end = System.currentTimeMillis();

            int statusCode = response.getStatusLine().getStatusCode();
            // Arrays.binarySearch needs a sorted array. With {201, 202}, a 202 is found at index
            // 1, while a 404 gives a negative index and falls through to error handling.
            if (Arrays.binarySearch(acceptableResponses, statusCode) >= 0) {
                String remoteAddress;
                // Address resolution is skipped when traffic collection is inactive, and the
                // traffic entry then carries an empty address.
                if (trafficService.isActive()) {
                    remoteAddress = HttpUtils.resolveResponseRemoteAddress(response);
                } else {
                    remoteAddress = "";
                }
                logDeploySuccess(end - start, contentLength, remoteAddress);
                setReplicationStatus(true);
                return true;
            }

            Header checksumDeployHeader = putMethod.getFirstHeader("X-Checksum-Deploy");
            // The checksum-deploy header decides which handler runs. Checksum failures are logged
            // only at debug level and do not count as deploy errors.
            if (checksumDeployHeader != null && Boolean.TRUE.toString().equals(checksumDeployHeader.getValue())) {
                handleChecksumHttpError(response);
            } else {
                handleDeployHttpError(response);
            }
        }
        // Reached after either error handler; the positive status is not set.
        return false;
    }

    /**
     * Handle/log failed deploy (non-checksum)
     */
    private void handleDeployHttpError(CloseableHttpResponse response) throws IOException {
        logHttpDeployError(response);
        ReplicationMonitoringService replicationMonitoringService =
                artifactoryContext()
                        .beanForType(ReplicationMonitoringService.class);
        // A regular deploy failure increments the deploy-error counter, marks the artifact failed
        // in monitoring and goes to the errors service with the status code.
        replicationMonitoringService.updateArtifactFailedToReplicate(context.settings.getReplicationJobID());
        errorsService.handleError(response.getStatusLine().getStatusCode(), operationContext,
                settings().getReplicationKey(), replicationStrategy());
    }

    /**
     * Handle/log failed checksum deploy
     */
    private void handleChecksumHttpError(CloseableHttpResponse response) throws IOException {
        logChecksumDeployError(response);
        // A 404 on a checksum-only attempt is not recorded as a monitoring failure; other codes
        // are, even though deployArtifact then retries with a full upload.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
            ReplicationMonitoringService replicationMonitoringService =
                    artifactoryContext()
                            .beanForType(ReplicationMonitoringService.class);
            replicationMonitoringService.updateArtifactFailedToReplicate(context.settings.getReplicationJobID());
        }
    }

    /**
     * Handles an exception caught while trying to deploy an item
     *
     * @param e The exception to handle (log)
     */
    private void handleException(Exception e) {
        status().error("Error occurred while issuing a deploy command on '" +
                repoPath() + " on url:" + settings().getUrl() + "': " + e.getMessage(), e, log);
        errorsService.handleError(e, operationContext, settings().getReplicationKey(), replicationStrategy());
    }

    /**
     * Log a successful deploy
     *
     * @param timeItTookInMillis Duration of request in millis
     * @param contentSize        Replicated content size
     * @param remoteAddress      ip address of the remote address replicated to
     */
    private void logDeploySuccess(long timeItTookInMillis, long contentSize, String remoteAddress) {
        ReplicationMonitoringService replicationMonitoringService =
                artifactoryContext()
                        .beanForType(ReplicationMonitoringService.class);
        // Monitoring receives the content size and elapsed milliseconds for this job, the deploy
        // counter is incremented, and the traffic service gets a download entry with the same
        // values.
        replicationMonitoringService.updateArtifactReplicatedSuccessfully(context.settings.getReplicationJobID(), contentSize, timeItTookInMillis);
        status().status("Successfully deployed item: " + repoPath().getId() + " on Url:" + settings().getUrl(), log);
        counter().incrementDeploy();
        DownloadEntry downloadEntry =
                new DownloadEntry(repoPath().getId(), contentSize, timeItTookInMillis, remoteAddress);
        trafficService.handleTrafficEntry(downloadEntry);
    }

    /**
     * Log http errors of regular (non-checksum) deploy
     *
     * @param response HttpResponse received from target server
     * @throws java.io.IOException If reading the response entity fails
     */
    private void logHttpDeployError(HttpResponse response) throws IOException {

        String errorMessage = "Error while deploying item '" + repoPath() + " on Url:"
                + settings().getUrl() + " ': " +
                response.getStatusLine().getReasonPhrase() + " [" + response.getStatusLine().getStatusCode() + "]";

        status().error(errorMessage, response.getStatusLine().getStatusCode(), log);

        counter().incrementDeployErrors();

        if (log.isTraceEnabled()) {
            // The response body is read only when trace logging is enabled, since
            // EntityUtils.toString consumes the entity.
            log.trace("{}: {}", errorMessage, (response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : ""));
        }
    }

    /**
     * Log http errors of a failed checksum deploy
     */
    private void logChecksumDeployError(HttpResponse response) throws IOException {
        String errorMessage = "Checksum deployment failed for item '" + repoPath().getId()
                + " on Url:" + settings().getUrl()
                + "': " + response.getStatusLine().getReasonPhrase() + ". Retrying with normal deployment.";
        // Logged only at debug level because deployArtifact falls back to a full upload after
        // this.
        status().setDebug(errorMessage, response.getStatusLine().getStatusCode(), log);

        if (log.isTraceEnabled()) {
            log.trace("{}: {}", errorMessage, (response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : ""));
        }
    }
}
