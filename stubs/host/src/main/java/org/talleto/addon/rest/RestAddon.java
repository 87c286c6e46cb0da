// Stand-in for the server core: the REST add-on, the back end of the core's REST API (copy/move, searches, builds,
// repository configurations, plugins, permissions ...); the core's default (unlicensed) one answers none of it.
package org.talleto.addon.rest;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.release.Promotion;
import org.jalrenor.common.StringList;
import org.jalrenor.common.archive.ArchiveType;
import org.talleto.addon.Addon;
import org.talleto.addon.license.LicenseStatus;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.api.repo.exception.BlackedOutException;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.rest.artifact.ItemPermissions;
import org.talleto.api.rest.artifact.PromotionResult;
import org.talleto.api.rest.build.artifacts.BuildArtifactsRequest;
import org.talleto.api.rest.replication.ReplicationRequest;
import org.talleto.api.rest.search.result.ArtifactVersionsResult;
import org.talleto.api.rest.search.result.LicensesSearchResult;
import org.talleto.api.search.exception.InvalidChecksumException;
import org.talleto.download.FolderDownloadException;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.resource.artifact.legacy.DownloadResource;
import org.talleto.rest.resource.security.AuthDelegationHandler;
import org.talleto.security.permissions.PermissionTargetModel;

public interface RestAddon extends Addon {

    String LICENSED = "This REST API is available only with a licence";

    default AuthDelegationHandler getAuthDelegationHandler(HttpServletRequest request) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response copy(String path, String target, int dryRun, int suppressLayouts, int failFast, String atomic)
            throws Exception {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response move(String path, String target, int dryRun, int suppressLayouts, int failFast, String atomic)
            throws Exception {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response download(String path, DownloadResource.Content content, int mark, HttpServletResponse response)
            throws Exception {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Set<String> searchArtifactsByPattern(String pattern) throws ExecutionException, TimeoutException,
            InterruptedException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default PromotionResult promoteBuild(String buildName, String buildNumber, Promotion promotion)
            throws ParseException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ResponseCtx promoteBuildPlugin(String promotionName, String buildName, String buildNumber, Map params) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default void writeStreamingFileList(HttpServletResponse response, String requestUrl, String path, int deep,
            int depth, int listFolders, int mdTimestamps, int statsTimestamps, int includeRootPath) throws IOException,
            BlackedOutException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getLatestVersionByProperties(String repoKey, String path, Map<String, String[]> parameterMap,
            HttpServletRequest request) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response replicate(RepoPath repoPath, ReplicationRequest replicationRequest) throws IOException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response replicate(RepoPath repoPath, List<ReplicationRequest> replicationRequests, String forcedStrategy) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default void renameBuilds(String from, String to) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default void renameBuildsAsync(String from, String to) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default void deleteBuilds(HttpServletResponse response, String buildName, List<String> buildNumbers, int artifacts,
            int deleteAll) throws IOException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ItemInfo getLastModified(String pathToSearch) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default LicensesSearchResult findLicensesInRepos(LicenseStatus status, Set<String> repos,
            final String servletContextUrl) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response deleteRepository(String repoKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getRepositoryConfiguration(String repoKey, MediaType acceptableMediaType) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getRepositoryConfigurationV2(String repoKey, MediaType acceptableMediaType) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response createOrReplaceRepository(String keyFromRequest, Map repositoryConfig,
            MediaType acceptableMediaType, int position) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response updateRepository(String repoKeyFromRequest, Map repositoryConfig, MediaType acceptableMediaType) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Set<RepoPath> searchArtifactsByChecksum(String md5Checksum, String sha1Checksum, String sha256Checksum,
            StringList reposToSearch) throws InvalidChecksumException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ResponseCtx runPluginExecution(String executionName, String method, Map params, ResourceStreamHandle body,
            boolean async) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getStagingStrategy(String strategyName, String buildName, Map params) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ResponseCtx deployPlugin(Reader pluginContent, String scriptName) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ResponseCtx reloadPlugins(boolean internal) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ResponseCtx downloadPlugin(String pluginName) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ArtifactVersionsResult getArtifactVersions(String groupId, String artifactId, String version,
            StringList reposToSearch, boolean remote, boolean limitSearch) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default ItemPermissions getItemPermissions(HttpServletRequest request, String path) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response searchDependencyBuilds(HttpServletRequest request, String sha1, String sha2)
            throws UnsupportedEncodingException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response calculateYumMetadata(String repoKey, String path, boolean async, String passphrase) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getReplicationStatus(RepoPath repoPath) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getUserPermissionsSecurityV2(String entityKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getGroupPermissionsSecurityV2(String entityKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response isPermissionTargetExistsV2(String entityKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getAllPermissionTargetsV2(HttpServletRequest request) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getPermissionTargetV2(String entityKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response createPermissionTargetV2(String entityType, PermissionTargetModel permissionTargetModel) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response updatePermissionTargetV2(String entityType, PermissionTargetModel permissionTargetModel) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response deletePermissionTargetV2(String entityKey) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response runMavenIndexer(List<String> reposToIndex, int force) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getUserPluginInfo(String pluginType) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Response getBuildsDiff(Build firstBuild, Build secondBuild, HttpServletRequest request) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        throw new UnsupportedOperationException(LICENSED);
    }

    default File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default FolderDownloadResult downloadFolderOrRepo(RepoPath pathToDownload, ArchiveType archiveType,
            boolean includeChecksumFiles) throws FolderDownloadException {
        throw new UnsupportedOperationException(LICENSED);
    }

    default void deployArchiveBundle(ArtifactoryRequest request, ArtifactoryResponse response, LocalRepo repo)
            throws IOException {
        throw new UnsupportedOperationException(LICENSED);
    }
}
