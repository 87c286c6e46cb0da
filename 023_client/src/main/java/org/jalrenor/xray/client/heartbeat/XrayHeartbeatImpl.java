package org.jalrenor.xray.client.heartbeat;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.xray.client.http.XrayHttpClient;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.models.config.XrayHeartbeatConfig;
import org.jalrenor.xray.client.support.XraySupportedTypesHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An threaded object that indicate if Xray server is up and running.
 * If so, it has access to the Xray supported-types cache and can update it.
 */
public class XrayHeartbeatImpl implements XrayHeartbeat {
    private static final Logger log = LoggerFactory.getLogger(XrayHeartbeatImpl.class);
    private XrayHttpClient xrayClient;
    private XrayHeartbeatConfig config;
    private ScheduledExecutorService scheduledExecutorService;
    private volatile XrayHeartbeatStatus status;
    private XraySupportedTypesHandler supportedTypes;

    /**
     * C'tor - Builds a new XrayHeartbeat object for status retrieval.
     * The heartbeat begins only once start() is called.
     *
     * @param xrayClient     - xrayClient.
     * @param supportedTypes - an handler for the Xray supported-types cache.
     * @param config         - Configurations for the xray heartbeat object.
     */
    public XrayHeartbeatImpl(XrayHttpClient xrayClient, XraySupportedTypesHandler supportedTypes, XrayHeartbeatConfig config) {
        this.xrayClient = xrayClient;
        this.config = config;
        // Until the first poll completes, the heartbeat reports not alive, so canExecute() is
        // false.
        this.status = new XrayHeartbeatStatus.XrayStatusBuilder().isAlive(false).xrayVersion("Unavailable").offlineReason("Xray heartbeat has been stopped").build();
        this.supportedTypes = supportedTypes;
    }

    /**
     * Starts the Xray heartbeat object if it's not running yet. Otherwise, simply return.
     */
    public void start() {
        if (!isScheduled()) {
            // Each start begins from the stopped status, so readers never see a result left over
            // from before stop().
            status = new XrayHeartbeatStatus.XrayStatusBuilder().isAlive(false).xrayVersion("Unavailable").offlineReason("Xray heartbeat has been stopped").build();
            // One thread is enough because fixed-rate runs of the same task never overlap.
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            // The first poll runs on the caller's thread, so status is filled in when start()
            // returns. The initial delay then equals the period to avoid an immediate second poll.
            getStatusFromXray();
            scheduledExecutorService.scheduleAtFixedRate(this::getStatusFromXray, config.getDelaySeconds(), config.getDelaySeconds(), TimeUnit.SECONDS);
        }
    }

    /**
     * Stops this Xray heartbeat object.
     */
    @Override
    public void stop() {
        if (isScheduled()) {
            // shutdownNow interrupts a poll in progress. The wait is capped at twice the delay;
            // for example, a 60 second delay allows up to 120 seconds.
            scheduledExecutorService.shutdownNow();
            try {
                scheduledExecutorService.awaitTermination(config.getDelaySeconds() * 2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait is only logged; the executor and status are still cleared
                // below.
                log.warn("heartbeat termination timeout", e);
            }
        }
        // Clearing the executor makes isScheduled() false, so a later start() builds a new one.
        scheduledExecutorService = null;
        status = new XrayHeartbeatStatus.XrayStatusBuilder().isAlive(false).xrayVersion("Unavailable").offlineReason("Xray heartbeat has been stopped").build();
    }

    @Override
    public void reloadConfig(XrayHeartbeatConfig config) {
        // The new config is assigned first, so stop() waits using the new delay, and start()
        // schedules with it.
        this.config = config;
        stop();
        start();
    }

    /**
     * Gets Xray version, via status object.
     *
     * @return Xray version as one of the fields of the status object
     */
    @Override
    public String getXrayVersion() {
        return status.getXrayVersion();
    }

    /**
     * Check if the Xray service is alive.
     *
     * @return true only if a positive HTTP response was received.
     */
    @Override
    public boolean isAlive() {
        return status.isAlive();
    }

    /**
     * get the offline reason that appears once version info can't be retrieved
     *
     * @return offline reason
     */
    public String getOfflineReason(){
        return status.getOfflineReason();
    }

    /**
     * check whether the Xray version we got is empty or not what we expected it to be
     *
     * @return true if valid
     */
    public boolean isVersionValid(){
        return status.isVersionValid();
    }

    /**
     * Check if the xray client is in a state that it can execute requests (e.g. online & version is valid)
     *
     * @return true if xray is online and xray version is under range
     */
    @Override
    public boolean canExecute(){
        // Xray must be reachable and also report a version accepted by XrayHeartbeatStatus.
        return isAlive() && isVersionValid();
    }

    @Override
    public XrayHeartbeatConfig getConfig(){
        return config;
    }

    /**
     * This runs on the executor thread and once on the thread that calls start(). The new status
     * is fully adjusted before it replaces the current one.
     */
    private void getStatusFromXray() {
        log.debug("Getting version from Xray");

        // build the request for retrieving version and revision from Xray
        XrayHttpRequest request = new XrayHttpRequest.XrayRequestBuilder("/api/v1/system/version")
                .responseType(XrayVersionResponse.class)
                .build();
        XrayHeartbeatStatus newStatus;
        try {
            XrayVersionResponse response = xrayClient.get(request);
            newStatus = getXrayStatus(response);
        } catch (IOException e) {
            // we should get here when getting any kind of general failure to connect with xray (503, 500, etc.)
            log.error("Error retrieving version info: {}", e.getMessage());
            log.debug("", e);
            // No version is set here, so the status keeps a null version rather than
            // "Unavailable".
            newStatus = new XrayHeartbeatStatus.XrayStatusBuilder().isAlive(false).offlineReason(e.getMessage()).build();
        }

        // This must run before the assignment below, because the version comparison uses the
        // previous poll's status.
        updateSupportedTypesIfNeeded(newStatus);

        status = newStatus;
    }

    private void updateSupportedTypesIfNeeded(XrayHeartbeatStatus newStatus){
        boolean typesCacheIsEmpty = supportedTypes.isEmpty(false);
        // if Xray is alive and its version changed, or the cache is empty, reload the supported types
        if ((newStatus.isAlive() && isVersionChanged(newStatus)) || typesCacheIsEmpty) {
            printSupportedTechReloadLogMessage(newStatus, typesCacheIsEmpty);
            // try to reload cache
            if (!supportedTypes.reloadSupportedTypesCache(newStatus.isAlive()) && newStatus.isAlive()) {
                // if results failed to load for some reason, set server status to false, notify offline status match
                newStatus.setOfflineReason("Xray has no supported types available");
                newStatus.setIsAlive(false);
            }
        }
    }

    private void printSupportedTechReloadLogMessage(XrayHeartbeatStatus newStatus, boolean emptyTypes){
        if(emptyTypes) {
            log.debug("Trying to retrieve supported types as cache is now empty.");
        } else {
            // status still holds the previous poll's result at this point.
            log.debug("Updating supported types cache due to prev ver: {}, new ver: {}", status.getXrayVersion(), newStatus.getXrayVersion());
        }
    }

    private boolean isVersionChanged(XrayHeartbeatStatus newStatus){
        // The comparison is null-safe. A null version after a failed poll differs from any later
        // version, for example "3.2.1", so that poll reloads the types.
        return !StringUtils.equals(status.getXrayVersion(), newStatus.getXrayVersion());
    }

    private XrayHeartbeatStatus getXrayStatus(XrayVersionResponse response) {
        XrayHeartbeatStatus.XrayStatusBuilder statusBuilder = new XrayHeartbeatStatus.XrayStatusBuilder();
        // A non-success reply still yields a status, marked not alive, with the server's message
        // as the reason.
        if (!response.requestSucceeded()) {
            // Error returned by Xray
            statusBuilder.offlineReason(response.statusMessage());
        } else {
            statusBuilder.isAlive(true);
        }
        // The version is read even on failure. A null or empty version becomes "Unavailable".
        if (StringUtils.isEmpty(response.getXrayVersion())) {
            statusBuilder.xrayVersion("Unavailable");
        } else {
            statusBuilder.xrayVersion(response.getXrayVersion());
        }
        XrayHeartbeatStatus status = statusBuilder.build();
        if (!status.isAlive()) {
            log.warn("Cannot retrieve xray server status due to: {}", status.getOfflineReason());
        } else if (!status.isVersionValid()) {
            log.warn("Xray version is incompatible");
        }
        return status;
    }

    // check if the thread running the logic by scheduled executor is running
    private boolean isScheduled(){
        // isShutdown() becomes true right after shutdownNow(), even before the thread finishes.
        return scheduledExecutorService != null && !scheduledExecutorService.isShutdown();
    }
}
