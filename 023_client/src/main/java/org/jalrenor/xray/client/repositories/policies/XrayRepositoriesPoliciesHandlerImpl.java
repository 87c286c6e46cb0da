/*
 * Keeps an in-memory map from repository key to Xray policy settings, refreshed from Xray's
 * repositoriesPolicies endpoint for the configured artifactory id. start schedules
 * updateRepositoriesPoliciesCache on a single-thread executor. Each run checks heartbeat
 * availability and a minimum Xray version, then enforces a quiet period since the last successful
 * fetch. A successful reply replaces the whole map and turns policies mode on, while a failed one
 * leaves the previous map in place. stop and reset turn the mode off again, and reloadConfig
 * restarts the schedule.
 */
package org.jalrenor.xray.client.repositories.policies;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.jalrenor.common.ClockUtils;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeat;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.config.XrayRepositoriesPoliciesConfig;
import org.jalrenor.xray.client.models.policies.RepositoriesPoliciesResponse;
import org.jalrenor.xray.client.models.policies.XrayRepoPolicySettings;
import org.jalrenor.xray.client.utils.XrayVersionCheckHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayRepositoriesPoliciesHandlerImpl implements XrayRepositoriesPoliciesHandler {

    private static final Logger log = LoggerFactory.getLogger(XrayRepositoriesPoliciesHandlerImpl.class);
    public static final Version XRAY_MINIMAL_VERSION_FOR_REPOSITORIES = Version.valueOf("2.12.0");

    private XrayHttpClient xrayHttpClient;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Updates assign a freshly built ConcurrentHashMap to this volatile field instead of filling
     * the current one, so a concurrent lookup sees the old or the new policy set and never a
     * partly copied map.
     */
    private volatile ConcurrentMap<String, XrayRepoPolicySettings> repositoriesPoliciesCache = Maps.newConcurrentMap();
    private XrayHeartbeat heartbeat;
    private XrayRepositoriesPoliciesConfig config;
    private String artifactoryId;

    // Condition to use the Xray Repositories Policies mode.
    // It is false until a successful response is obtained from Xray,
    // and is set back to false on stop and reset.
    private volatile boolean policiesModeEnabled = false;

    // Keep track of the time of the last successful Xray update request.
    private volatile long lastSuccessfulUpdate = 0;

    public XrayRepositoriesPoliciesHandlerImpl(XrayHttpClient xrayHttpClient,
                                               XrayHeartbeat heartbeat,
                                               XrayRepositoriesPoliciesConfig config,
                                               String artifactoryId
    ) {
        this.heartbeat = heartbeat;
        this.config = config;
        this.xrayHttpClient = xrayHttpClient;
        this.artifactoryId = artifactoryId;
    }

    @Override
    public void start() {
        // Prevents a second scheduled task while one is live; a shut-down executor counts as not
        // running, so start after stop builds a new one.
        if (isRunning()) {
            return;
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        log.info("Starting Xray repositories policies monitoring");
        // The first run waits the heartbeat's delay and then repeats every update interval;
        // scheduleAtFixedRate suppresses all later runs if one run throws.
        scheduledExecutorService.scheduleAtFixedRate(
                this::updateRepositoriesPoliciesCache,
                heartbeat.getConfig().getDelaySeconds(),
                config.getUpdateIntervalSeconds(),
                TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (isRunning()) {
            try {
                // shutdownNow interrupts an update in progress; the wait is capped at 5 seconds
                // and its result is ignored, so stop can return while a fetch is still finishing.
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
                scheduledExecutorService = null;

                // Resetting the policies mode and last update status in case we start again and want to make
                // sure we update the repository policies on first update
                policiesModeEnabled = false;
                lastSuccessfulUpdate = 0;
            } catch (InterruptedException e) {
                log.warn("Failed to terminate the repositories policies monitoring task", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isPoliciesModeDisabled() {
        // True from construction until the first successful fetch, and again after stop or reset.
        return !policiesModeEnabled;
    }

    @Override
    @Nullable
    public XrayRepoPolicySettings getRepositoryPolicySettings(String repoKey) {
        // Null means either that Xray set no policy for this repository or that no successful
        // fetch has filled the map yet; this method does not tell the two apart.
        XrayRepoPolicySettings xrayRepoPolicySettings = repositoriesPoliciesCache.get(repoKey);
        if (xrayRepoPolicySettings == null) {
            log.trace("Repository '{}' is not configured with any policy by Xray", repoKey);
            return null;
        }
        return xrayRepoPolicySettings;
    }

    /**
     * Cleaning the repositories cache, resetting policies mode and fetching a fresh list of repositories policies.
     */
    @Override
    public void reset() {
        // The map is cleared in place and refetched on the caller's thread, so if that fetch is
        // skipped or fails, lookups return null until a later scheduled run succeeds.
        repositoriesPoliciesCache.clear();
        policiesModeEnabled = false;
        lastSuccessfulUpdate = 0;
        updateRepositoriesPoliciesCache();
    }

    @Override
    public void reloadConfig(XrayRepositoriesPoliciesConfig config, XrayConfig xrayConfig) {
        // The new config and id are stored before the restart so the rescheduled task uses the new
        // interval and query parameter.
        this.config = config;
        this.artifactoryId = xrayConfig.getArtifactoryId();
        // Stop running service (if any) and start again.
        stop();
        start();
    }

    public void updateRepositoriesPoliciesCache() {
        RepositoriesPoliciesResponse response = getRepositoriesPoliciesFromXrayIfSupported();
        // Null covers Xray being unavailable, an unsupported version, the quiet period and a
        // failed request; in each case the existing map is kept.
        if (response == null) {
            return;
        }
        Map<String, XrayRepoPolicySettings> result = response.getRepoPolicySettingsMap();
        log.debug("Obtained {} repositories policies from Xray", result.size());
        printTraceRepositoriesPolicies(result);
        // Replacing rather than merging means repositories that Xray no longer reports drop out of
        // the cache.
        repositoriesPoliciesCache = new ConcurrentHashMap<>(result);
    }

    private boolean isRunning() {
        return scheduledExecutorService != null && !scheduledExecutorService.isShutdown();
    }

    private void printTraceRepositoriesPolicies(Map<String, XrayRepoPolicySettings> result) {
        result.forEach((repoKey, repoPolicySettings) -> log.trace(
                "Adding repository policy for '{}': isBlockDownloadEnabled: {}, isBlockUnscannedDownloadEnabled: {}",
                repoKey,
                repoPolicySettings.isBlockDownloadEnabled(),
                repoPolicySettings.isBlockUnscannedDownloadEnabled()
        ));
    }

    @Nullable
    private RepositoriesPoliciesResponse getRepositoriesPoliciesFromXrayIfSupported() {
        RepositoriesPoliciesResponse response = null;
        // The checks short-circuit in order, so the version is read only when the heartbeat allows
        // execution, and the clock only when the version passes.
        if (heartbeat.canExecute() && isVersionValidForRepositoriesPolicies(heartbeat.getXrayVersion()) && isValidTimeToPerformRequest()) {
            response = getRepositoriesPoliciesFromXray();
        } else {
            log.debug(
                    "Xray is unavailable or version is not supporting repositories policies. Minimal version is {}",
                    XRAY_MINIMAL_VERSION_FOR_REPOSITORIES
            );
        }
        return response;
    }

    private boolean isValidTimeToPerformRequest() {
        // Condition to make sure to have at least XrayRepositoriesPoliciesConfig.updateQuietPeriodSeconds seconds
        // between each successful attempt to fetch the repositories policies.
        if (isPoliciesModeDisabled() || lastSuccessfulUpdate == 0) {
            return true;
        }

        long now = ClockUtils.epochMillis();
        // Example: quiet period 60 s, last success at 1,000,000 ms, now 1,030,000 ms; 30,000 <
        // 60,000, so this run is skipped and a later scheduled run tries again.
        if (now - lastSuccessfulUpdate < TimeUnit.SECONDS.toMillis(config.getUpdateQuietPeriodSeconds())) {
            log.debug("Skipping the update as the last update was less than {} seconds ago", config.getUpdateQuietPeriodSeconds());
            return false;
        }
        return true;
    }

    private boolean isVersionValidForRepositoriesPolicies(String xrayVersion) {
        return XrayVersionCheckHelper.isXrayVersionValidAfter(xrayVersion, XRAY_MINIMAL_VERSION_FOR_REPOSITORIES);
    }

    @Nullable
    private RepositoriesPoliciesResponse getRepositoriesPoliciesFromXray() {
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder("/api/v1/repositoriesPolicies")
                .queryParams(ImmutableMap.of("artifactoryId", artifactoryId))
                .responseType(RepositoriesPoliciesResponse.class)
                .build();
        RepositoriesPoliciesResponse response;
        try {
            response = xrayHttpClient.get(request);
        } catch (IOException e) {
            log.error("Failed to obtain repositories policies: {}", e.getMessage());
            log.debug("", e);
            // A transport failure becomes a synthetic unsuccessful response, so both kinds of
            // failure pass through the same validation and end as null.
            response = new RepositoriesPoliciesResponse();
            response.setRequestSuccess(false);
        }
        return isXrayResponseValidAndAdjust(response) ? response : null;
    }

    private boolean isXrayResponseValidAndAdjust(RepositoriesPoliciesResponse repositoriesPoliciesResponse) {
        if (repositoriesPoliciesResponse == null || !repositoriesPoliciesResponse.requestSucceeded()) {
            log.warn("Failed to obtain repositories policies from Xray: response wasn't successful");
            return false;
        }

        // A successful reply without a map means Xray has no policies; an empty map makes the
        // update empty the cache while still enabling policies mode.
        if (repositoriesPoliciesResponse.getRepoPolicySettingsMap() == null) {
            log.debug("No repositories policies set in Xray");
            repositoriesPoliciesResponse.setRepoPolicySettingsMap(Maps.newHashMap());
        }
        // Only a successful reply sets these, so a failed request never starts a quiet period and
        // the next scheduled run is free to retry.
        policiesModeEnabled = true;
        lastSuccessfulUpdate = ClockUtils.epochMillis();
        return true;
    }
}
