package org.talleto.addon.xray.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.addon.xray.XrayService;
import org.talleto.addon.xray.http.XrayClient;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.config.XrayOperationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.descriptor.repo.XrayRepoConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Configures the relevant watcher in XRay according to the repositories' xray configuration
 */
@Component
public class XrayRepoConfigurator implements ConfigurationChangesInterceptor {

    private static final Logger log = LoggerFactory.getLogger(XrayRepoConfigurator.class);

    private static final String REPO_WATCH_TEMPLATE = "%s_%s";  // Example: ArtifactoryServer_repoKey1
    private static final String GET_WATCH_ENDPOINT = "api/v1/watches/";
    private static final String CREATE_WATCH_ENDPOINT = "api/v1/blockDownloadSetup";
    // Example: artifactoryId: ArtifactoryServer, severity: Minor, repoKey: repoKey1
    private static final String CREATE_WATCH_PAYLOAD = "{\"repoKey\":\"%s\",\"artifactoryId\":\"%s\",\"severity\":\"%s\"}";
    private static final String DELETE_WATCH_ENDPOINT = "api/v1/watches/";

    @Autowired
    private XrayClient xrayClient;
    @Autowired
    private CentralConfigService configService;
    @Autowired
    private XrayService xrayService;
    @Autowired
    private AddonsManager addonsManager;

    /**
     * This is where changes are done on XRay according to the new repository config
     */
    private void handleUpdateXrayConfigIfNeeded(RealRepoDescriptor oldRepo, RealRepoDescriptor newRepo)
            throws IOException, XrayOperationException {
        XrayRepoConfig newRepoXrayConfig = newRepo.getXrayConfig();
        XrayRepoConfig oldRepoXrayConfig = oldRepo.getXrayConfig();

        // BLOCK DOWNLOAD LOGIC
        String repoKey = adjustKeyToCacheIfRemote(newRepo);
        // Xray is queried only when the old or the new config has a non-empty severity. The
        // enabled flag is ignored here, so a disabled config that keeps a severity still triggers
        // the GET.
        if (repoInvolvesWatches(newRepoXrayConfig, oldRepoXrayConfig) && isWatchExistsForRepo(repoKey)) {
            log.debug("Xray watch for repo {} detected", repoKey);
            //A watch exists in Xray for this repo and the old or new config has a min-block-severity set
            if (isNewXrayConfig(newRepoXrayConfig, oldRepoXrayConfig)) {
                //Xray config was turned on with a non-empty min severity
                log.debug("Detected new Xray config on repo {} with existing watch - updating watch in Xray",
                        newRepo.getKey());
                // This takes the create path, a POST with update=false, even though a watch was
                // found. handleCreateXrayConfig re-checks that the config is enabled before
                // calling Xray.
                handleCreateXrayConfig(newRepo);
            } else if (newXrayConfigRemoved(newRepoXrayConfig, oldRepoXrayConfig)) {
                //Means the new config is removed or disabled, or the new severity is ''
                log.debug("Detected that repo {} has removed Xray config - unregistering watch", newRepo.getKey());
                // Unregistering only logs failures and never throws, so blocked statuses are
                // cleared even when the DELETE fails.
                unregisterRepoWatch(repoKey);
                xrayService.removeAllBlockedStatus(repoKey);
            } else if (severityChanged(newRepoXrayConfig, oldRepoXrayConfig)) {
                log.debug("Minimum severity for blocking downloads has changed for repo {} - updating watch",
                        newRepo.getKey());
                // update=true sends a PUT to the watch named from the cache-adjusted key.
                callXrayRegisterWatch(newRepo, newRepoXrayConfig.getMinimumBlockedSeverity(), true);
                // This drops blocked statuses recorded under the old severity once the watch has
                // the new one.
                xrayService.removeAllBlockedStatus(repoKey);
            }
        } else if (newRepoXrayConfig != null &&
                newRepoXrayConfig.isEnabled() &&
                StringUtils.isNotEmpty(newRepoXrayConfig.getMinimumBlockedSeverity())) {
            //No watch exists in Xray for this repo, and now the config is enabled with a min severity that isn't ''
            log.debug("New Xray configuration for repo {}, without an existing watch in Xray - creating watch",
                    newRepo.getKey());
            // Reached when neither config has a severity, or when no watch exists for the repo.
            handleCreateXrayConfig(newRepo);
        }
    }

    private boolean isWatchExistsForRepo(String repoKey) throws IOException {
        String watchName = getXrayWatchNameForRepo(repoKey);
        // Only a 200 counts as an existing watch. A 404, 5xx or any other status returns false,
        // and only transport errors propagate.
        try (CloseableHttpResponse xrayResponse = xrayClient.get(GET_WATCH_ENDPOINT, watchName, null)) {
            int statusCode = xrayResponse.getStatusLine().getStatusCode();
            return HttpStatus.SC_OK == statusCode;
        } catch (IOException ioe) {
            log.debug("", ioe);
            throw ioe;
        }
    }

    /**
     * Null or disabled configs are skipped. blockUnscannedArtifacts alone is enough to create a
     * watch, and the severity is then sent as an empty string.
     */
    private void handleCreateXrayConfig(RealRepoDescriptor repo) throws XrayOperationException, IOException {
        XrayRepoConfig xrayConfig = repo.getXrayConfig();
        if (xrayConfig == null || !xrayConfig.isEnabled()) {
            return;
        }
        String blockedSeverity = xrayConfig.getMinimumBlockedSeverity();
        if (xrayConfig.isBlockUnscannedArtifacts() || StringUtils.isNotEmpty(blockedSeverity)) {
            log.debug("Found required xray config for repo {}, creating a watch for it", repo.getKey());
            callXrayRegisterWatch(repo, blockedSeverity, false);
        }
    }

    private void callXrayRegisterWatch(RealRepoDescriptor repo, @Nullable String minimumSeverity,
            boolean update)
            throws XrayOperationException, IOException {
        // String.format would render null as the text "null", giving "severity":"null". Mapping it
        // to "" sends "severity":"" instead.
        if (minimumSeverity == null) {
            minimumSeverity = "";
        }
        try (CloseableHttpResponse xrayResponse = createOrUpdateWatch(repo, minimumSeverity, update)) {
            int statusCode = xrayResponse.getStatusLine().getStatusCode();
            // Only 200, 201 and 202 count as success. Any other status, 204 included, throws.
            if (HttpStatus.SC_OK != statusCode &&
                    HttpStatus.SC_CREATED != statusCode &&
                    HttpStatus.SC_ACCEPTED != statusCode) {
                throw new XrayOperationException("Failed to " + (update ? "update" : "create") +
                        " Xray watch for repository " + repo.getKey() + "-->  Error returned from Xray: " +
                        statusCode + ": " + xrayResponse.getStatusLine().getReasonPhrase());
            }
        } catch (IOException ioe) {
            log.debug("", ioe);
            throw ioe;
        }
    }

    /**
     * The caller owns the returned response and must close it.
     */
    private CloseableHttpResponse createOrUpdateWatch(RealRepoDescriptor repo,
            String minimumSeverity, boolean update) throws IOException {
        // Remote repos are addressed by their cache key, so both the payload and the watch name
        // use it. For example, "jcenter" becomes "jcenter-cache".
        String adjustedRepoKey = adjustKeyToCacheIfRemote(repo);
        String payload = String.format(CREATE_WATCH_PAYLOAD, adjustedRepoKey, getXrayConfig().getArtifactoryId(),
                minimumSeverity);

        Map<String, String> contentType = Maps.newHashMap();
        contentType.put("Content-Type", "application/json");
        if (update) {
            String watchName = getXrayWatchNameForRepo(adjustedRepoKey);
            log.debug("updating Xray watch {} for repo {}", watchName, adjustedRepoKey);
            return xrayClient.put(CREATE_WATCH_ENDPOINT + "/", watchName, payload, contentType);
        } else {
            log.debug("Creating new watch for repo {}", adjustedRepoKey);
            return xrayClient.post(CREATE_WATCH_ENDPOINT, null, payload, contentType);
        }
    }

    /**
     * Errors are logged and never thrown, so one failed removal cannot abort the config save. A
     * 404 is treated as already removed.
     */
    private void unregisterRepoWatch(String repoKey) {
        try (
                CloseableHttpResponse response = xrayClient.delete(DELETE_WATCH_ENDPOINT,
                        getXrayWatchNameForRepo(repoKey), null)
        ) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_NOT_FOUND == statusCode) {
                log.debug("No Xray watch found for repo {}", repoKey);
            } else if (HttpStatus.SC_NO_CONTENT != statusCode && HttpStatus.SC_OK != statusCode) {
                log.warn("Failed to remove Xray watch for repo {} --> {}:{}", repoKey,
                        statusCode, response.getStatusLine().getReasonPhrase());
            }
        } catch (IOException ioe) {
            String err = "Failed to remove Xray watch for repo " + repoKey + ": ";
            log.error(err + "{}", ioe.getMessage());
            log.debug(err, ioe);
        }
    }

    /**
     * A missing or disabled new config never counts as a change. The comparison is null-safe, but
     * null and "" count as different: an old null severity and a new "" return true.
     */
    private boolean severityChanged(XrayRepoConfig newRepoXrayConfig, XrayRepoConfig oldRepoXrayConfig) {
        if (newRepoXrayConfig == null) {
            return false;
        }
        if (oldRepoXrayConfig == null && newRepoXrayConfig.isEnabled() &&
                StringUtils.isNotEmpty(newRepoXrayConfig.getMinimumBlockedSeverity())) {
            return true;
        }
        if (oldRepoXrayConfig != null && newRepoXrayConfig.isEnabled() &&
                !StringUtils.equals(oldRepoXrayConfig.getMinimumBlockedSeverity(),
                        newRepoXrayConfig.getMinimumBlockedSeverity())) {
            return true;
        }
        return false;
    }

    /**
     * True if old Xray config previously didn't exist or was disabled, and now it is enabled and min severity
     * isn't ''
     */
    private boolean isNewXrayConfig(XrayRepoConfig newRepoXrayConfig, XrayRepoConfig oldRepoXrayConfig) {
        if (newRepoXrayConfig != null && newRepoXrayConfig.isEnabled()) {
            if ((oldRepoXrayConfig != null && oldRepoXrayConfig.isEnabled()) ||
                    !StringUtils.isNotEmpty(newRepoXrayConfig.getMinimumBlockedSeverity())) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * True if the old Xray config was enabled and the new one is removed, disabled or has an empty min severity
     */
    private boolean newXrayConfigRemoved(XrayRepoConfig newRepoXrayConfig, XrayRepoConfig oldRepoXrayConfig) {
        if (oldRepoXrayConfig != null && oldRepoXrayConfig.isEnabled()) {
            if (newRepoXrayConfig != null && newRepoXrayConfig.isEnabled()) {
                if (StringUtils.isEmpty(newRepoXrayConfig.getMinimumBlockedSeverity())) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**************Utils*******************/
    private boolean repoInvolvesWatches(@Nullable XrayRepoConfig newConfig, @Nullable XrayRepoConfig oldConfig) {
        // True if either side has a non-empty severity, whatever the enabled flags say.
        if ((newConfig != null && StringUtils.isNotEmpty(newConfig.getMinimumBlockedSeverity())) ||
                (oldConfig != null && StringUtils.isNotEmpty(oldConfig.getMinimumBlockedSeverity()))) {
            return true;
        }
        return false;
    }

    /**
     * HttpRepoDescriptor marks a remote. For example, "npm-remote" becomes "npm-remote-cache", and
     * local keys pass through unchanged.
     */
    private String adjustKeyToCacheIfRemote(RealRepoDescriptor repo) {
        return (repo instanceof HttpRepoDescriptor) ? repo.getKey() + "-cache" : repo.getKey();
    }

    /**
     * For example, artifactoryId "ArtifactoryServer" with key "libs-cache" gives
     * "ArtifactoryServer_libs-cache".
     */
    private String getXrayWatchNameForRepo(String repoKey) {
        return String.format(REPO_WATCH_TEMPLATE, getXrayConfig().getArtifactoryId(), repoKey);
    }

    private XrayDescriptor getXrayConfig() {
        CentralConfigDescriptor descriptor = configService.getDescriptor();
        return descriptor.getXrayConfig();
    }

    /**************Config Changed Hooks*******************/

    /**
     * Triggered when a repo config is changed, created, or removed. Here we register/update/unregister the relevant
     * watch in xray, before the new config is saved
     */
    @Override
    public void onBeforeSave(CentralConfigDescriptor newDescriptor) {
        // The method returns without contacting Xray when beans are not wired, the context is not
        // ready, or there is no current descriptor.
        if (xrayService == null
                || configService == null
                || !ContextHelper.get().isReady()
                || configService.getDescriptor() == null) {
            return;
        }

        if (xrayService.isXrayEnabled()) {
            // This runs before the save, so the config service still holds the old descriptor
            // here.
            CentralConfigDescriptor oldDescriptor = configService.getDescriptor();

            // 1. Check if there are any new repos with xray configuration, and if so register a watch for it
            try {
                // New repos are handled first, then changed ones. Both throw checked exceptions,
                // which are wrapped together below.
                runConfigOnNewRepos(oldDescriptor, newDescriptor);

                // 2. Check is there are any changes to xray config and call Xray to update watch
                runConfigOnChangedRepos(oldDescriptor, newDescriptor);

            } catch (IOException | XrayOperationException e) {
                // A failure in step 1 or 2 leaves onBeforeSave as an unchecked exception, so step
                // 3 does not run for this save.
                throw new RuntimeException(e);
            }

            // 3. Handle the repositories that were removed - unregister the relevant watches
            runConfigOnDeletedRepos(oldDescriptor, newDescriptor);
        }
    }

    /**
     * Goes over the repos that are created in this new configuration and register a watch for them
     */
    private void runConfigOnNewRepos(CentralConfigDescriptor oldDescriptor, CentralConfigDescriptor newDescriptor)
            throws XrayOperationException, IOException {
        // A repo is new when its key is absent from the old map of the same type. A key that moves
        // between the local and remote maps counts as new.
        List<RealRepoDescriptor> newlyCreatedLocals = getNewlyCreatedRepos(oldDescriptor.getLocalRepositoriesMap(),
                newDescriptor.getLocalRepositoriesMap());
        List<RealRepoDescriptor> newlyCreatedRemotes = getNewlyCreatedRepos(oldDescriptor.getRemoteRepositoriesMap(),
                newDescriptor.getRemoteRepositoriesMap());

        // Remotes are registered before locals. The first failure stops the rest.
        for (RealRepoDescriptor newRemote : newlyCreatedRemotes) {
            handleCreateXrayConfig(newRemote);
        }
        for (RealRepoDescriptor newLocal : newlyCreatedLocals) {
            handleCreateXrayConfig(newLocal);
        }
    }

    /**
     * Return new repos created in this new configuration
     */
    private List<RealRepoDescriptor> getNewlyCreatedRepos(Map<String, ? extends RealRepoDescriptor> oldRepos,
            Map<String, ? extends RealRepoDescriptor> newRepos) {
        // The result keeps the iteration order of the new map.
        return newRepos.entrySet().stream()
                .filter(newRepo -> !oldRepos.containsKey(newRepo.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Go over all the config of the changed repositories if necessary and handle Xray-specific logic such as register
     * watch if there are Xray configuration
     */
    private void runConfigOnChangedRepos(CentralConfigDescriptor oldDescriptor, CentralConfigDescriptor newDescriptor)
            throws XrayOperationException, IOException {
        Map<String, LocalRepoDescriptor> oldLocals = oldDescriptor.getLocalRepositoriesMap();
        List<RealRepoDescriptor> changedLocals = getChangedRepos(oldLocals, newDescriptor.getLocalRepositoriesMap());

        Map<String, RemoteRepoDescriptor> oldRemotes = oldDescriptor.getRemoteRepositoriesMap();
        List<RealRepoDescriptor> changedRemotes = getChangedRepos(oldRemotes,
                newDescriptor.getRemoteRepositoriesMap());

        for (RealRepoDescriptor newLocal : changedLocals) {
            // The lookup is never null, because getChangedRepos keeps only keys present in the old
            // map.
            handleUpdateXrayConfigIfNeeded(oldLocals.get(newLocal.getKey()), newLocal);
        }

        for (RealRepoDescriptor newRemote : changedRemotes) {
            handleUpdateXrayConfigIfNeeded(oldRemotes.get(newRemote.getKey()), newRemote);
        }
    }

    private List<RealRepoDescriptor> getChangedRepos(Map<String, ? extends RealRepoDescriptor> oldRepos,
            Map<String, ? extends RealRepoDescriptor> newRepos) {
        // Repos present in both maps whose Xray config differs by equals.
        return newRepos.keySet().stream()
                .filter(repoKey -> oldRepos.containsKey(repoKey))
                .filter(repoKey -> xrayConfigChanged(oldRepos.get(repoKey), newRepos.get(repoKey)))
                .map(repoKey -> newRepos.get(repoKey))
                .collect(Collectors.toList());
    }

    /**
     * An old config that exists is compared with equals, so a removed new config (null) counts as
     * changed under the usual equals contract. Two null configs count as unchanged.
     */
    private boolean xrayConfigChanged(RealRepoDescriptor oldRepo, RealRepoDescriptor newRepo) {
        XrayRepoConfig oldXrayConfig = oldRepo.getXrayConfig();
        XrayRepoConfig newXrayConfig = newRepo.getXrayConfig();
        if (oldXrayConfig != null) {
            return !oldXrayConfig.equals(newXrayConfig);
        } else if (newXrayConfig != null) {
            return true;
        }
        return false;
    }

    /**
     * Check if we had repositories deleted and if they had blocking xray configuration we need to unregister the watch
     */
    private void runConfigOnDeletedRepos(CentralConfigDescriptor oldDescriptor, CentralConfigDescriptor newDescriptor) {
        Map<String, LocalRepoDescriptor> oldLocals = oldDescriptor.getLocalRepositoriesMap();
        Map<String, LocalRepoDescriptor> newLocals = newDescriptor.getLocalRepositoriesMap();
        Map<String, RemoteRepoDescriptor> oldRemotes = oldDescriptor.getRemoteRepositoriesMap();
        Map<String, RemoteRepoDescriptor> newRemotes = newDescriptor.getRemoteRepositoriesMap();

        // Deleted repos are unregistered only if their old config had a non-empty severity. The
        // enabled flag is not checked.
        oldLocals.values().stream()
                .filter(repo -> !newLocals.containsKey(repo.getKey()))
                .filter(repo -> repo.getXrayConfig() != null)
                .filter(repo -> StringUtils.isNotEmpty(repo.getXrayConfig().getMinimumBlockedSeverity()))
                .map(RepoBaseDescriptor::getKey)
                .forEach(XrayRepoConfigurator.this::unregisterRepoWatch);

        oldRemotes.values().stream()
                .filter(repo -> !newRemotes.containsKey(repo.getKey()))
                .filter(repo -> repo.getXrayConfig() != null)
                .filter(repo -> StringUtils.isNotEmpty(repo.getXrayConfig().getMinimumBlockedSeverity()))
                .map(this::adjustKeyToCacheIfRemote)
                .forEach(XrayRepoConfigurator.this::unregisterRepoWatch);

    }

    /**
     * Indexing happens after the save, once the new descriptor is in effect.
     */
    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        callXrayIndexOnNewRepos(newDescriptor, oldDescriptor);
        callXrayIndexOnChangedRepos(newDescriptor, oldDescriptor);
    }

    /**
     * Go over the existing repos and check if their xray config was changed and if so create a index for them
     */
    private void callXrayIndexOnChangedRepos(CentralConfigDescriptor newDescriptor,
            CentralConfigDescriptor oldDescriptor) {
        // Each repo is indexed in its own indexRepos call with a one-element list holding the
        // cache-adjusted key.
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        getChangedRepos(newDescriptor, oldDescriptor)
                .map(this::adjustKeyToCacheIfRemote)
                .map(repoKey -> Lists.newArrayList(repoKey))
                .forEach(repoKey -> xrayAddon.indexRepos(repoKey));
    }

    /**
     * Compare local and remote repos in the old and new configs and return a stream of repos that their Xray config
     * was changed in a way that requires re-index
     */
    private Stream<RealRepoDescriptor> getChangedRepos(CentralConfigDescriptor newDescriptor,
            CentralConfigDescriptor oldDescriptor) {
        // Unlike the Map overload, this one selects repos by the re-index rule in
        // shouldCallXrayIndex, not by equality of the Xray config.
        return Stream.concat(getChangedReposForIndex(oldDescriptor.getLocalRepositoriesMap(),
                        newDescriptor.getLocalRepositoriesMap()).stream(),
                getChangedReposForIndex(oldDescriptor.getRemoteRepositoriesMap(),
                        newDescriptor.getRemoteRepositoriesMap()).stream());
    }

    /**
     * Go over the new config and check if Xray configuration was changed. if so we need to re-index the repository
     */
    private List<RealRepoDescriptor> getChangedReposForIndex(Map<String, ? extends RealRepoDescriptor> oldRepos,
            Map<String, ? extends RealRepoDescriptor> newRepos) {
        return newRepos.keySet().stream()
                .filter(repoKey -> oldRepos.containsKey(repoKey))                               // Take the intersection
                .filter(repoKey -> shouldCallXrayIndex(oldRepos.get(repoKey), newRepos.get(repoKey)))
                .map(repoKey -> newRepos.get(repoKey))
                .collect(Collectors.toList());
    }

    /**
     * Checks whether re-index is needed for this repository. if Xray was turned on or min severity value was created
     * then re-index is called
     */
    private boolean shouldCallXrayIndex(RealRepoDescriptor oldRepo, RealRepoDescriptor newRepo) {
        // Blank checks are used here while the watch logic uses empty checks. A severity of " "
        // creates a watch in onBeforeSave but never triggers an index.
        XrayRepoConfig oldConfig = oldRepo.getXrayConfig();
        XrayRepoConfig newConfig = newRepo.getXrayConfig();
        // check old config doesn't exist but new one does
        if (oldConfig == null && newConfig != null) {
            if (!newConfig.isEnabled() || !StringUtils.isNotBlank(newConfig.getMinimumBlockedSeverity())) {
                return false;
            }
            return true;
        } else if (oldConfig == null || newConfig == null) {
            return false;
        }

        // check new config is enabled
        if (newConfig.isEnabled() && StringUtils.isNotBlank(newConfig.getMinimumBlockedSeverity()) &&
                StringUtils.isBlank(oldConfig.getMinimumBlockedSeverity())) {
            // min blocked severity was blank before and is set now
            return true;
        }
        // Disabling, clearing or changing an already set severity never triggers a re-index, only
        // going from blank to set does.
        return false;
    }

    /**
     * Go over the new config and check if there are Xray configuration. if so we need to index the repository
     */
    private void callXrayIndexOnNewRepos(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        // A new repo is indexed only when enabled with a non-blank severity. Unlike watch
        // creation, blockUnscannedArtifacts alone is not enough.
        getNewRepos(newDescriptor, oldDescriptor)
                .filter(repo -> repo.getXrayConfig() != null)
                .filter(repo -> repo.getXrayConfig().isEnabled())
                .filter(repo -> StringUtils.isNotBlank(repo.getXrayConfig().getMinimumBlockedSeverity()))
                .map(this::adjustKeyToCacheIfRemote)
                .map(repoKey -> Lists.newArrayList(repoKey))
                .forEach(repoKey -> xrayAddon.indexRepos(repoKey));
    }

    private Stream<RealRepoDescriptor> getNewRepos(CentralConfigDescriptor newDescriptor,
            CentralConfigDescriptor oldDescriptor) {
        return Stream.concat(getNewlyCreatedRepos(oldDescriptor.getLocalRepositoriesMap(),
                        newDescriptor.getLocalRepositoriesMap()).stream(),
                getNewlyCreatedRepos(oldDescriptor.getRemoteRepositoriesMap(),
                        newDescriptor.getRemoteRepositoriesMap()).stream());
    }

}
