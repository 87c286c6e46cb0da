/*
 * Connects the addon interface to an Xray integration service: most methods hand off to
 * XrayService, and many first check whether Xray is enabled and throw IllegalStateException when
 * it is not. Repository index flags are changed by editing a mutable copy of the central config
 * descriptor, so every path that changes them ends in saveEditedDescriptorAndReload. Download
 * checks run cheap local tests first (null path, privileged caller, repository flag, artifact
 * type, existence) and ask Xray about blocking only when all of them fail to clear the path. Build
 * and artifact events go to the XrayEventHandler for indexing, and a license load either disables
 * the stored Xray config or initializes the service.
 */
package org.talleto.addon.xray;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.xray.indexer.XrayEventHandler;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SaltedPassword;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.spring.LicenseEventListener;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.jalrenor.build.api.Build;
import org.jalrenor.xray.client.models.build.ScanBuildRequest;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Also implements LicenseEventListener, so onLicenseLoaded is where license changes switch the
 * integration off or initialize it.
 */
@Component
public class XrayAddonImpl implements XrayAddon, LicenseEventListener {

    private static final Logger log = LoggerFactory.getLogger(XrayAddonImpl.class);

    /**
     * The collaborators are set only in the constructor and are never reassigned afterwards.
     */
    private CentralConfigService centralConfigService;
    private UserGroupService userGroupService;
    private InternalSecurityService securityService;
    private RepositoryService repositoryService;
    private XrayEventHandler indexEventHandler;
    private XrayService xrayService;
    private AuthorizationService authService;

    @Autowired
    public XrayAddonImpl(CentralConfigService centralConfigService, UserGroupService userGroupService,
            InternalSecurityService securityService, RepositoryService repositoryService,
            XrayEventHandler indexEventHandler, XrayService xrayService, AuthorizationService authService) {

        this.centralConfigService = centralConfigService;
        this.userGroupService = userGroupService;
        this.securityService = securityService;
        this.repositoryService = repositoryService;
        this.indexEventHandler = indexEventHandler;
        this.xrayService = xrayService;
        this.authService = authService;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isXrayConfigMissing() {
        // Only checks whether a config object exists, so a config that is present but disabled
        // does not count as missing.
        return xrayService.getXrayConfig() == null;
    }

    @Override
    public boolean isXrayEnabled() {
        return xrayService.isXrayEnabled();
    }

    @Override
    public boolean isXrayAlive() {
        return xrayService.isXrayAlive();
    }

    @Nullable
    @Override
    public String getOfflineMessage() {
        return xrayService.getOfflineMessage();
    }

    @Override
    public boolean isXrayVersionValid() {
        return xrayService.isXrayVersionValid();
    }

    @Override
    public CloseableHttpResponse scanBuild(XrayScanBuild xrayScanBuild) throws IOException {
        // IOException from the service reaches the caller unchanged, and the caller owns the
        // returned response and must close it.
        ScanBuildRequest scanBuildRequest = toClientModel(xrayScanBuild);
        return xrayService.scanBuild(scanBuildRequest);
    }

    /**
     * Copies the build name, build number and context, in that order, into the client request
     * model.
     */
    static ScanBuildRequest toClientModel(XrayScanBuild xrayScanBuild) {
        return new ScanBuildRequest(xrayScanBuild.getBuildName(), xrayScanBuild.getBuildNumber(),
                xrayScanBuild.getContext());
    }

    @Override
    public void removeXrayConfig() {
        // Config edits follow one pattern: take a mutable descriptor, change it, then save and
        // reload it in a single call.
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        // Saves only when a config exists, so a second call just logs and does not reload.
        if (mutableDescriptor.getXrayConfig() != null) {
            log.debug("Removing Xray config.");
            mutableDescriptor.setXrayConfig(null);
            centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
        } else {
            log.debug("No Xray config to remove.");
        }
    }

    @Override
    public String createXrayUser() {
        // The literal "xray" is the fixed username, used for the lookup, for creation and by
        // isXrayOrSystemUser.
        log.debug("Creating Xray user: '{}'", "xray");

        UserInfo user = userGroupService.findUser("xray", false);
        // The two branches return different things: a new user yields the result of
        // createEncryptedPasswordIfNeeded applied to the random UUID password, while an existing
        // user yields its stored password field.
        if (user == null) {
            String randomPass = UUID.randomUUID().toString();
            MutableUserInfo xrayMutableUser = createXrayUser(randomPass);
            return userGroupService.createEncryptedPasswordIfNeeded(xrayMutableUser, randomPass);
        } else {
            log.debug("Xray user: '{}' already exists.", "xray");
            return user.getPassword();
        }
    }

    /**
     * The plain random string is salted by the security service, and the user is built as an admin
     * and created without UI access; the same object is returned to the caller.
     */
    private MutableUserInfo createXrayUser(String randomString) {
        SaltedPassword saltedPassword = securityService.generateSaltedPassword(randomString);
        MutableUserInfo userInfo = new UserInfoBuilder("xray").password(saltedPassword).admin(true)
                .build();
        userGroupService.createUserWithNoUIAccess(userInfo);
        return userInfo;
    }

    @Override
    public void deleteXrayUser(String xrayUser) {
        // The name is passed through as given, so this is not limited to the "xray" user.
        log.debug("Deleting Xray user: '{}'", xrayUser);
        userGroupService.deleteUser(xrayUser);
    }

    @Override
    public void setXrayEnabledOnRepos(List<XrayRepo> repos, boolean enabled) {

        // Without license support nothing is changed and no exception is thrown; only a warning is
        // logged.
        if (xrayService.isXrayLicenseSupported()) {
            MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
            // These maps belong to the mutable descriptor, are edited in place, and are written
            // back by saveReposToDescriptor.
            Map<String, LocalRepoDescriptor> localRepositoriesMap = mutableDescriptor.getLocalRepositoriesMap();
            Map<String, RemoteRepoDescriptor> remoteRepositoriesMap = mutableDescriptor.getRemoteRepositoriesMap();

            repos.forEach(repo -> {
                log.debug("Setting Xray index on repo {} to {}", repo.getName(), enabled);
                // Only the lowercase local type name counts as local; any other type string,
                // unknown ones included, takes the remote branch.
                if (repo.getType().equals(RepoDetailsType.LOCAL.typeNameLowercase())) {
                    updateLocalDescriptorMap(enabled, localRepositoriesMap, repo);
                } else {
                    updateRemoteDescriptorMap(enabled, remoteRepositoriesMap, repo);
                }
            });

            // One save runs after all repos are processed, so there is one config reload per call
            // rather than one per repo.
            saveReposToDescriptor(mutableDescriptor, localRepositoriesMap, remoteRepositoriesMap);
        } else {
            log.warn("Failing set Xray index on repos operation: invalid license.");
        }
    }

    @Override
    public void updateXraySelectedIndexedRepos(List<XrayRepo> repos) {
        // Collectors.toMap throws IllegalStateException on duplicate repo names, and this runs
        // before the license check, so duplicates fail even when the license is unsupported.
        Map<String, XrayRepo> reposToIndex = repos.stream()
                .collect(Collectors.toMap(XrayRepo::getName, item -> item));

        if (xrayService.isXrayLicenseSupported()) {
            MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
            Map<String, LocalRepoDescriptor> localRepositoriesMap = mutableDescriptor.getLocalRepositoriesMap();
            Map<String, RemoteRepoDescriptor> remoteRepositoriesMap = mutableDescriptor.getRemoteRepositoriesMap();

            // Every local repo in the descriptor is visited, so the list is the complete
            // selection: with repos a and b and a list holding only a, a is set to true and b to
            // false; an empty list turns all flags off.
            localRepositoriesMap.forEach((repoKey, descriptor) -> {
                if (reposToIndex.containsKey(repoKey)) {
                    descriptor.setXrayIndex(true);
                } else {
                    descriptor.setXrayIndex(false);
                }
            });

            // Applies the same full-selection rule to remote repos, and matching is by exact key.
            remoteRepositoriesMap.forEach((repoKey, descriptor) -> {
                if (reposToIndex.containsKey(repoKey)) {
                    descriptor.setXrayIndex(true);
                } else {
                    descriptor.setXrayIndex(false);
                }
            });

            saveReposToDescriptor(mutableDescriptor, localRepositoriesMap, remoteRepositoriesMap);
        } else {
            log.warn("Failing set Xray index on repos operation: invalid license.");
        }
    }

    @Override
    public int getXrayPotentialCountForRepo(String repoKey) throws
            org.talleto.exception.UnsupportedOperationException {
        // Can throw the product's own UnsupportedOperationException, not the java.lang one, as the
        // throws clause shows.
        return xrayService.countPotentialArtifactsForIndexPerRepo(repoKey);
    }

    @Override
    public void cleanXrayPropertiesFromDB() {
        xrayService.deleteAllXrayProperties();
    }

    @Override
    public void cleanXrayClientCaches() {
        // Unlike the license-guarded methods, a disabled Xray here ends in an exception after the
        // warning, not just a log line.
        if (xrayService.isXrayEnabled()) {
            xrayService.cleanClientCaches();
        } else {
            log.warn("Xray is not enabled. Can't clean Xray client caches");
            throw new IllegalStateException("Xray is not enabled. Can't clean Xray client caches");
        }
    }

    private void updateRemoteDescriptorMap(boolean enabled, Map<String, RemoteRepoDescriptor> remoteRepositoriesMap,
            XrayRepo repo) {
        // The descriptor comes from repositoryService rather than from the map, and put then
        // replaces the map entry under the descriptor's own key; unknown names are only logged.
        RemoteRepoDescriptor remoteRepoDescriptor = repositoryService.remoteRepoDescriptorByKey(repo.getName());
        if (remoteRepoDescriptor != null) {
            remoteRepoDescriptor.setXrayIndex(enabled);
            remoteRepositoriesMap.put(remoteRepoDescriptor.getKey(), remoteRepoDescriptor);
        } else {
            log.debug("No such repo {} to set Xray index on", repo.getName());
        }
    }

    private void updateLocalDescriptorMap(boolean enabled, Map<String, LocalRepoDescriptor> localRepositoriesMap,
            XrayRepo repo) {
        // The lookup also resolves cache repos, and the result goes into the local map under the
        // descriptor's key.
        LocalRepoDescriptor localRepoDescriptor = repositoryService.localOrCachedRepoDescriptorByKey(repo.getName());
        if (localRepoDescriptor != null) {
            localRepoDescriptor.setXrayIndex(enabled);
            localRepositoriesMap.put(localRepoDescriptor.getKey(), localRepoDescriptor);
        } else {
            log.debug("No such repo {} to set Xray index on", repo.getName());
        }
    }

    private void saveReposToDescriptor(MutableCentralConfigDescriptor mutableDescriptor,
            Map<String, LocalRepoDescriptor> localRepositoriesMap,
            Map<String, RemoteRepoDescriptor> remoteRepositoriesMap) {
        // Both maps are set back before the single save, so the reload sees local and remote
        // changes together.
        mutableDescriptor.setRemoteRepositoriesMap(remoteRepositoriesMap);
        mutableDescriptor.setLocalRepositoriesMap(localRepositoriesMap);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    @Override
    public List<XrayRepo> getXrayIndexedAndNonIndexed(boolean indexed) {
        // Returns an empty list, never null, when the license is unsupported.
        List<XrayRepo> xrayRepoLists = Lists.newArrayList();
        if (xrayService.isXrayLicenseSupported()) {
            log.debug("Retrieving Xray index-enabled repos");
            // Local repos are added before remote ones, and each entry is tagged with the
            // lowercase type name passed in.
            addReposToListAs(RepoDetailsType.LOCAL.typeNameLowercase(), repositoryService.getLocalRepoDescriptors(),
                    indexed, xrayRepoLists);
            addReposToListAs(RepoDetailsType.REMOTE.typeNameLowercase(), repositoryService.getRemoteRepoDescriptors(),
                    indexed, xrayRepoLists);
        }
        return xrayRepoLists;
    }

    private void addReposToListAs(String repoType, List<? extends RealRepoDescriptor> repoDescriptors, boolean indexed,
            List<XrayRepo> xrayRepoLists) {
        // An entry is kept only if its index flag equals the requested value, Xray handles its
        // package type, and it stores artifacts locally. A remote repo that does not store locally
        // is left out of both the indexed and the non-indexed lists, even when its flag is true.
        repoDescriptors.stream()
                .filter(descriptor -> indexed == descriptor.isXrayIndex())
                .filter(descriptor -> xrayService.isRepoTypeHandledByXray(descriptor.getType().getType()))
                .filter(this::isStoreLocally)
                .map(descriptor -> new XrayRepoModel(descriptor.getKey(), descriptor.getType().name(), repoType))
                .forEach(xrayRepoLists::add);
    }

    private boolean isStoreLocally(RealRepoDescriptor descriptor) {
        // Non-remote descriptors always pass; remote ones pass only when they store artifacts
        // locally.
        return !(descriptor instanceof RemoteRepoDescriptor) || ((RemoteRepoDescriptor) descriptor)
                .isStoreArtifactsLocally();
    }

    @Override
    public void callAddBuildInterceptor(Build build) {
        // Any exception is caught, logged as an error with its message and at debug with the
        // stack, so indexing failures never reach the caller.
        try {
            if (isXrayEnabled()) {
                // New builds are marked with event type "build", while callDeleteBuildInterceptor
                // uses "deleted" for the same handler call.
                this.indexEventHandler.markBuildForEvent(build.getName(), build.getNumber(),
                        "build");
            }
        } catch (Exception e) {
            log.error("Unable to index build {} num {}: {}", build.getName(), build.getNumber(), e.getMessage());
            log.debug("Unable to index build " + build.getName(), e);
        }
    }

    @Override
    public void callDeleteBuildInterceptor(String buildName, String buildNumber) {
        try {
            if (isXrayEnabled()) {
                this.indexEventHandler.markBuildForEvent(buildName, buildNumber, "deleted");
            }
        } catch (Exception e) {
            log.error("Unable to index build {} num {}: {}", buildName, buildNumber, e.getMessage());
            log.debug("Unable to index build " + buildName, e);
        }
    }

    @Override
    public void indexRepos(List<String> repos) {
        log.debug("Indexing Xray archives under repositories {}.", repos);

        // Each entry is treated as a repo key, and its tree starts at the repository root path.
        repos.forEach(repo -> {
            ItemTree itemTree = new ItemTree(RepoPathFactory.create(repo));
            ItemNode rootNode = itemTree.getRootNode();
            // A missing root only logs a warning, and the loop goes on with the next repo.
            if (rootNode != null) {
                log.info("Recursively indexing Xray archives under '{}'.", repo);
                indexXrayArchivesRecursively(rootNode);
            } else {
                log.warn("Root repository path for Xray archives indexing not found: {}", repo);
            }
        });
    }

    private void indexXrayArchivesRecursively(ItemNode treeNode) {
        // The enabled check runs at every node, so if Xray becomes disabled during the walk, the
        // remaining nodes are skipped.
        if (!isXrayEnabled()) {
            return;
        }
        // Any non-folder node is cast to FileInfo and sent as a "created" event. An IOException is
        // logged for that file only, so one failure does not stop the walk.
        if (!treeNode.isFolder()) {
            try {
                this.indexEventHandler.addArtifactEvent((FileInfo) treeNode.getItemInfo(),
                        "created", false);
            } catch (IOException e) {
                log.error("Unable to index Xray archive {}: {}", treeNode.getRepoPath(), e.getMessage());
                log.debug("Unable to index Xray archive " + treeNode.getRepoPath(), e);
            }
        } else {
            List<ItemNode> children = treeNode.getChildren();
            // A null child list is treated as having no children.
            if (children != null) {
                children.forEach(this::indexXrayArchivesRecursively);
            }
        }
    }

    @Override
    public void clearAllIndexTasks() {
        log.trace("Clearing all xray index tasks");
        this.xrayService.forceDeleteAllXrayTasks();
    }

    @Override
    public void blockXrayGlobally() {
        this.xrayService.disableXrayGlobally();
    }

    @Override
    public void unblockXrayGlobally() {
        this.xrayService.enableXrayGlobally();
    }

    @Nonnull
    @Override
    public ArtifactXrayInfo getArtifactXrayInfo(@Nonnull RepoPath path) {
        // Throws instead of returning when disabled, which keeps the @Nonnull contract.
        if (this.xrayService.isXrayEnabled()) {
            log.debug("Getting Artifact Xray Info for Repo Path {}", path);
            return this.xrayService.getArtifactXrayInfo(path);
        } else {
            log.warn("Xray is not enabled. Can't retrieve Xray data for {}", path);
            throw new IllegalStateException("Xray is not enabled. Can't retrieve Xray data for " + path);
        }
    }

    /**
     * Returns true when the path needs no Xray block check, false when Xray has to be asked.
     */
    private boolean isDownloadAllowedInternal(RepoPath path) {

        // The checks run from cheapest to costliest, and any early true means Xray is never
        // called. A null path is handled first, so the later steps can dereference it.
        if (path == null) {
            log.trace("Path is not blocked due to null path");
            return true;
        }
        //requests by Xray or the system user are never blocked
        if (isXrayOrSystemUser()) {
            log.trace("Path is not blocked due to a request by Xray or System user");
            return true;
        }
        // Keys that the local-or-cache lookup cannot resolve are let through without asking Xray.
        RealRepoDescriptor repo = repositoryService.localOrCachedRepoDescriptorByKey(path.getRepoKey());
        if (repo == null) {
            log.trace("Path is not blocked due Xray not enabled or not configured per repo {}", path.getRepoKey());
            return true;
        }
        // Rebuilds the path with the resolved descriptor's key and the original path part, and
        // that path is used for every later check.
        RepoPath actualPath = RepoPathFactory.create(repo.getKey(), path.getPath());

        //also check that repo index property is still true
        if (!isXrayConfPerRepoAndIntegrationEnabled(actualPath.getRepoKey())) {
            log.trace("Path is not blocked due Xray not enabled or not configured per repo {}",
                    actualPath.getRepoKey());
            return true;
        }
        //in order to save a call to xray - test if the artifact type is handled by xray
        //otherwise we dont need to call the xray to check it
        if (!isHandledByXray(actualPath)) {
            log.trace("Path is not blocked due to artifact type not supported by Xray");
            return true;
        }

        // A missing item is allowed in both cases; the cache branch differs only in its log
        // message.
        if (!this.repositoryService.exists(actualPath)) {
            //a path in a cache repo that's not cached yet is let through
            if (repo.isCache()) {
                log.trace("Skipping xray block check on cache repo {} before item {} is downloaded to the cache",
                        actualPath.getRepoKey(), actualPath.toPath());
            } else {
                log.trace("Path is not blocked due to artifact doesn't exist");
            }
            return true;
        }

        // Reached only when no local test cleared the path, so Xray has to decide.
        return false;
    }

    @Override
    public boolean isDownloadBlocked(RepoPath path) {
        // A false result from the shared check means the descriptor was found, so the lookup below
        // is repeated to rebuild the same actual path.
        if (isDownloadAllowedInternal(path)) {
            return false;
        }
        RealRepoDescriptor repo = repositoryService.localOrCachedRepoDescriptorByKey(path.getRepoKey());
        RepoPath actualPath = RepoPathFactory.create(repo.getKey(), path.getPath());
        // The false flag is used here for artifacts, whereas isBlockedFolder passes true for a
        // folder path.
        return this.xrayService.isArtifactBlocked(actualPath, false);
    }

    @Override
    public ArtifactXrayDownloadStatus isDownloadBlockedWithReason(RepoPath path) {
        if (isDownloadAllowedInternal(path)) {
            // Paths cleared locally get the shared VALID status without any call to Xray.
            return ArtifactXrayDownloadStatus.VALID;
        }
        RealRepoDescriptor repo = repositoryService.localOrCachedRepoDescriptorByKey(path.getRepoKey());
        RepoPath actualPath = RepoPathFactory.create(repo.getKey(), path.getPath());
        ArtifactDownloadStatus artifactDownloadStatus = this.xrayService.isArtifactBlockedWithReason(actualPath, false);
        // Copies the blocked flag and the block reason from the client status into the addon's own
        // status type.
        return new ArtifactXrayDownloadStatus(artifactDownloadStatus.getDownloadBlocked(), artifactDownloadStatus
                .getDownloadBlockReason());
    }

    @Override
    public boolean isHandledByXray(RepoPath path) {
        return this.xrayService.handledByXray(path);
    }

    @Override
    public boolean setAlertIgnored(RepoPath path) {
        // When Xray is disabled, a path that does not exist returns false, while an existing path
        // throws IllegalStateException.
        if (this.xrayService.isXrayEnabled()) {
            return this.xrayService.setAlertIgnored(path);
        } else {
            if (!repositoryService.exists(path)) {
                log.warn("Request to allow download of an artifact that doesn't exist is not allowed");
                return false;
            }

            log.warn("Xray is not enabled. Can't ignore alert for {}", path);
            throw new IllegalStateException("Xray is not enabled. Can't ignore alert for " + path);
        }
    }

    @Override
    public boolean isAllowBlockedArtifactsDownload() {
        return this.xrayService.isAllowBlockedArtifactsDownload();
    }

    @Override
    public boolean updateAllowBlockedArtifactsDownload(boolean allow) {
        return this.xrayService.updateAllowBlockedArtifactsDownload(allow);
    }

    @Override
    public boolean updateAllowDownloadWhenUnavailable(boolean allow) {
        return this.xrayService.updateAllowDownloadWhenUnavailable(allow);
    }

    @Override
    public boolean setBlockUnscannedArtifactsDownloadTimeout(Integer seconds) {
        return this.xrayService.setBlockUnscannedArtifactsDownloadTimeout(seconds);
    }

    @Override
    public boolean createPolicyChangeNotification(boolean internal) {
        // The result of the notification call is not used; the return value is Xray liveness
        // checked afterwards.
        this.xrayService.createPolicyChangeNotificationAndPropagate(internal);
        return this.xrayService.isXrayAlive();
    }

    @Override
    public boolean isBlockedFolder(RepoPath folder) {
        // Short-circuit order means Xray is queried only when the repo is indexed and the
        // integration is enabled.
        return isXrayConfPerRepoAndIntegrationEnabled(folder.getRepoKey()) && this.xrayService.isArtifactBlocked(folder, true);
    }

    @Override
    public boolean isXrayConfPerRepoAndIntegrationEnabled(String repoKey) {
        // Returns false in three cases: Xray disabled globally, a repo key the local-or-cache
        // lookup cannot find, or a repo whose index flag is off.
        if (!isXrayEnabled()) {
            return false;
        }
        RealRepoDescriptor repo = repositoryService.localOrCachedRepoDescriptorByKey(repoKey);
        return repo == null ? false : repo.isXrayIndex();
    }

    @Nonnull
    @Override
    public XrayArtifactsSummary getArtifactXraySummary(String sha2, List<RepoPath> repoPaths, String version,
            String type, boolean includeSummary) {
        // The checksum is passed to the service and also names the artifact in the disabled-state
        // message.
        if (this.xrayService.isXrayEnabled()) {
            return this.xrayService.getArtifactXraySummary(sha2, repoPaths, version, type, includeSummary);
        } else {
            log.warn("Xray is not enabled. Can't retrieve Xray data for {}", sha2);
            throw new IllegalStateException("Xray is not enabled. Can't retrieve Xray data for " + sha2);
        }
    }

    @Override
    public CloseableHttpResponse npmAuditReport(boolean isQuick, String auditRequestData,
            String optionalReportToEnhance) {
        // As with scanBuild, the caller must close the returned response.
        if (this.xrayService.isXrayEnabled()) {
            return this.xrayService.npmAuditReport(isQuick, auditRequestData, optionalReportToEnhance);
        } else {
            log.warn("Xray is not enabled. Can't retrieve npm audit report");
            throw new IllegalStateException("Xray is not enabled. Can't retrieve npm audit report");
        }
    }

    private boolean isXrayOrSystemUser() {
        String currentUser = authService.currentUsername();
        // A caller is privileged in three cases: the "_system_" username, the "xray" user created
        // above, or an access token whose subject starts with "jfxr@". The token is inspected only
        // when neither username matches.
        return "_system_".equals(currentUser)
                || "xray".equals(currentUser) ||
                isXrayTokenAuthentication();
    }

    private boolean isXrayTokenAuthentication(){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Any authentication that is not an access token, including none, returns false, and so
        // does a blank subject.
        if(authentication instanceof AccessTokenAuthentication){
            String subject = ((AccessTokenAuthentication) authentication).getAccessToken().getSubject();
            return StringUtils.isNotBlank(subject) && subject.startsWith("jfxr@");
        }
        return false;
    }

    @Override
    public void onLicenseLoaded() {

        //check which product is in license
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        final String artifactoryLicenseType = addonsManager.getLicenseTypeForProduct("artifactory");
        final String xrayLicenseType = addonsManager.getLicenseTypeForProduct("xray");
        //if Artifactory is commercial and Xray is not, disable the Xray integration; otherwise initialize it
        if ("COMMERCIAL".equals(artifactoryLicenseType) && !"COMMERCIAL".equals(xrayLicenseType)) {
            MutableCentralConfigDescriptor configDescriptor = this.centralConfigService.getMutableDescriptor();
            // Nothing happens without a stored config. Pending tasks are deleted before the
            // enabled flag is cleared and saved, and the config is kept, unlike removeXrayConfig,
            // which nulls it.
            if (configDescriptor.getXrayConfig() != null) {
                this.xrayService.forceDeleteAllXrayTasks(); // cancel all xray related async tasks when disabling xray
                configDescriptor.getXrayConfig().setEnabled(false); // preserve xray config
                this.centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
            }
        } else {
            this.xrayService.initIfNeeded(false);
        }
    }

    @Override
    public boolean isDecryptionNeeded(String username){
        // Decryption is required when Xray is disabled or no user is configured. With configured
        // user "xray", the username "xray" returns false and any other name returns true.
        if (!isXrayEnabled()){
           return true;
        }
        String user = xrayService.getXrayConfig().getUser();
        if (StringUtils.isEmpty(user)){
            return true;
        }
        // in case xray user changed then decrypt, otherwise no need to decrypt as we can assume the creds where
        // for xray user and it might be a false assumption but it will help in the most common cases
        return !user.equals(username);
    }

    @Override
    public String getXrayVersion() {
        String xrayVersion = this.xrayService.getXrayVersion();

        // A null version becomes the text "Unavailable", so callers always receive a non-null
        // string.
        if (xrayVersion == null){
            return "Unavailable";
        }

        return xrayVersion;
    }
}
