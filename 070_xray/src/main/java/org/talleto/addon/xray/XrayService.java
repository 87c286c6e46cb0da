package org.talleto.addon.xray;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.build.api.Build;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.event.IndexEventRequest;
import org.jalrenor.xray.client.models.event.IndexEventResponse;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.spring.ReloadableBean;

/**
 * The server's connection to Xray: its client, made when Xray is configured, enabled and licensed; the artifacts'
 * Xray status and download blocking; index events; the Xray configuration's switches.
 */
public interface XrayService extends ReloadableBean {

    void initIfNeeded(boolean force);

    String getArtifactoryId();

    boolean isXrayAliveAndVersionValid();

    boolean isXrayAlive();

    boolean isXrayVersionValid();

    @Nullable
    String getOfflineMessage();

    void bulkDeleteXrayProperties(List<Long> propertyIds, int batchThreshold);

    String getXrayVersion();

    @Nonnull
    XrayArtifactsSummary getArtifactXraySummary(String sha2, List<RepoPath> paths, String version, String type,
            boolean includeSummary);

    boolean isXrayEnabled();

    CloseableHttpResponse scanBuild(ScanBuildRequest xrayScanBuild) throws IOException;

    CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData, String optionalReportToEnhance);

    IndexEventResponse sendIndexEvent(IndexEventRequest event, long created);

    boolean xrayIndexEnabledForRepo(String repoKey);

    boolean isXrayLicenseSupported();

    void forceDeleteAllXrayTasks();

    void disableXrayGlobally();

    void enableXrayGlobally();

    int countPotentialArtifactsForIndexPerRepo(String repoKey)
            throws org.talleto.exception.UnsupportedOperationException;

    void deleteAllXrayProperties();

    void cleanClientCaches();

    boolean setAlertIgnored(RepoPath path);

    boolean handledByXray(RepoPath path);

    boolean isRepoTypeHandledByXray(String repoType);

    boolean isArtifactBlocked(@Nonnull RepoPath path, boolean folder);

    boolean isPoliciesModeDisabled();

    ArtifactDownloadStatus isArtifactBlockedWithReason(@Nonnull RepoPath path, boolean folder);

    boolean isAllowBlockedArtifactsDownload();

    boolean updateAllowBlockedArtifactsDownload(boolean allow);

    boolean updateAllowDownloadWhenUnavailable(boolean allow);

    boolean setBlockUnscannedArtifactsDownloadTimeout(Integer seconds);

    void createPolicyChangeNotificationAndPropagate(boolean internal);

    XrayDescriptor getXrayConfig();

    @Nonnull
    ArtifactXrayInfo getArtifactXrayInfo(@Nonnull RepoPath path);

    /**
     * The Xray URL of the configuration (null when there is none).
     */
    String getXrayBaseUrl();

    /**
     * The event of a stored item for Xray ("created", "deleted", "copied", "moved"), made by the first handler that
     * handles the target's path; null when none does or there is nothing to tell.
     */
    @Nullable
    XrayEvent createXrayEvent(@Nullable ItemInfo sourceItem, @Nonnull ItemInfo targetItem, String eventType);

    /**
     * The event of a build for Xray ("build" for an added build, "deleted" for a removed one).
     */
    XrayEvent createBuildXrayEvent(Build build, String eventType);

    /**
     * Whether Xray indexes the item now or has indexed it.
     */
    boolean isItemIndexed(RepoPath path);

    boolean isItemScanned(RepoPath path);

    /**
     * Marks the item of the sent event (its JSON text) as being indexed by Xray; build events mark nothing.
     */
    void markIndexingArtifact(String event);

    /**
     * Marks the item as waiting for Xray to index it, or takes the mark away.
     */
    void markPendingArtifact(RepoPath path, boolean pending);

    /**
     * Forgets the download-block answers Xray gave for the repository's artifacts, so that Xray is asked again.
     */
    void removeAllBlockedStatus(String repoKey);
}
