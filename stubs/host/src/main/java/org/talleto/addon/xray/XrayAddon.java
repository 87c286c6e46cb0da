// Stand-in for the server core: the Xray add-on as the core and the other add-ons call it; the defaults are the
// answers of the default (unlicensed) add-on: no Xray.
package org.talleto.addon.xray;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.build.api.Build;
import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface XrayAddon extends Addon {

    boolean isXrayEnabled();

    boolean isXrayAlive();

    String getXrayVersion();

    /**
     * Xray's npm audit report of the request, enhanced with the given report when there is one; null when Xray
     * can't answer.
     */
    CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData, String reportToEnhance);

    default boolean isXrayConfigMissing() {
        return true;
    }

    default String getOfflineMessage() {
        return null;
    }

    default boolean isXrayVersionValid() {
        return false;
    }

    default CloseableHttpResponse scanBuild(XrayScanBuild xrayScanBuild) throws IOException {
        return null;
    }

    default void removeXrayConfig() {
    }

    /**
     * The password of Xray's user on this server, made when there is none; null when there is no Xray.
     */
    default String createXrayUser() {
        return null;
    }

    default void deleteXrayUser(String xrayUser) {
    }

    default void setXrayEnabledOnRepos(List<XrayRepo> repos, boolean enabled) {
    }

    default void updateXraySelectedIndexedRepos(List<XrayRepo> repos) {
    }

    default int getXrayPotentialCountForRepo(String repoKey)
            throws org.talleto.exception.UnsupportedOperationException {
        return 0;
    }

    default void cleanXrayPropertiesFromDB() {
    }

    default void cleanXrayClientCaches() {
    }

    default List<XrayRepo> getXrayIndexedAndNonIndexed(boolean indexed) {
        return Collections.emptyList();
    }

    default void callAddBuildInterceptor(Build build) {
    }

    default void callDeleteBuildInterceptor(String buildName, String buildNumber) {
    }

    default void indexRepos(List<String> repos) {
    }

    default void clearAllIndexTasks() {
    }

    default void blockXrayGlobally() {
    }

    default void unblockXrayGlobally() {
    }

    default ArtifactXrayInfo getArtifactXrayInfo(RepoPath path) {
        return ArtifactXrayInfo.EMPTY;
    }

    default boolean isDownloadBlocked(RepoPath path) {
        return false;
    }

    default ArtifactXrayDownloadStatus isDownloadBlockedWithReason(RepoPath path) {
        return ArtifactXrayDownloadStatus.VALID;
    }

    default boolean isHandledByXray(RepoPath path) {
        return false;
    }

    default boolean setAlertIgnored(RepoPath path) {
        return false;
    }

    default boolean isAllowBlockedArtifactsDownload() {
        return false;
    }

    default boolean updateAllowBlockedArtifactsDownload(boolean allow) {
        return false;
    }

    default boolean updateAllowDownloadWhenUnavailable(boolean allow) {
        return false;
    }

    default boolean setBlockUnscannedArtifactsDownloadTimeout(Integer seconds) {
        return false;
    }

    default boolean createPolicyChangeNotification(boolean internal) {
        return false;
    }

    default boolean isBlockedFolder(RepoPath folder) {
        return false;
    }

    default boolean isXrayConfPerRepoAndIntegrationEnabled(String repoKey) {
        return false;
    }

    default XrayArtifactsSummary getArtifactXraySummary(String sha2, List<RepoPath> repoPaths, String version,
            String type, boolean includeSummary) {
        return new XrayArtifactsSummary(Collections.emptyList(), "Xray is not enabled");
    }

    default boolean isDecryptionNeeded(String username) {
        return true;
    }
}
