/*
 * Tracks the stored state of one push replication from a repository to a remote URL. Finished
 * time, result status, settings signature and a one-time forced strategy are kept as properties on
 * the repository root and mirrored in the in-memory properties cache. Start time and event
 * progress are kept as named node event cursors. Instances come from createAndLoad, which fills
 * the cache through load before any getter reads it. Each property write goes through
 * updateProperty, which replaces the whole cache with what the properties service returns.
 */
package org.talleto.addon.replication.core.push.incremental;

import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.core.ReplicationCursorUtils;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.push.strategy.PushStrategy;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.storage.db.event.entity.NodeEventCursorType;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationStateManager {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationStateManager.class);

    private PropertiesService propertiesService;
    private NodeEventCursorService nodeEventCursorService;

    private final String repoKey;
    private final String remoteUrl;

    /**
     * Suffix of the property holding a strategy meant for the next run only;
     * getAndResetForcedStrategy clears it once it has been read.
     */
    private static final String ONCE_TREE_REPLICATION_STRATEGY = ".force.strategy";

    // cached properties map, synced with the backend storage on every update
    protected final Properties properties;

    private final ReplicationBaseSettings replicationBaseSettings;
    private final RepoPath rootPath;
    private final String includesPattern;
    private final String excludesPattern;
    /**
     * When true, the remote URL is added to the log name and to the property prefix, and the flag
     * itself is part of the settings signature, so each target of the same repository keeps
     * separate state.
     */
    private final boolean hasManyTargets;

    /**
     * Name used to describe this replication process when using logs.
     *
     * @return the repo key, followed by the remote url when there are many targets
     */
    public String getNameForLog() {
        if (hasManyTargets) {
            return repoKey + "(" + remoteUrl + ")";
        }
        return repoKey;
    }

    /**
     * Reads the include and exclude patterns from the descriptor of the settings' repository and
     * asks ReplicationUtils whether the central config has more than one push target for that
     * path.
     */
    public static PushReplicationStateManager createAndLoad(
            InternalArtifactoryContext artifactoryContext,
            PushReplicationSettings settings) {
        RepoPath repoPath = settings.getRepoPath();

        RepoDescriptor repoDescriptor = artifactoryContext.beanForType(RepositoryService.class)
                .repoDescriptorByKey(
                        repoPath.getRepoKey());
        CentralConfigDescriptor configDescriptor =
                artifactoryContext.getCentralConfig().getDescriptor();
        PushReplicationStateManager state =
                new PushReplicationStateManager(repoPath, settings,
                        repoDescriptor.getIncludesPattern(),
                        repoDescriptor.getExcludesPattern(),
                        ReplicationUtils.isMultiPushReplication(configDescriptor, repoPath),
                        artifactoryContext.beanForType(PropertiesService.class),
                        artifactoryContext.beanForType(NodeEventCursorService.class));

        // The cache starts empty, so without this call every property getter would return "" or 0
        // even when state is stored.
        state.load();
        return state;
    }

    protected PushReplicationStateManager(RepoPath repoPath,
            ReplicationBaseSettings replicationBaseSettings,
            String includesPattern,
            String excludesPattern,
            boolean hasManyTargets,
            PropertiesService propertiesService,
            NodeEventCursorService nodeEventCursorService) {
        // Properties live on the repository root with an empty path, not on the configured
        // sub-path. So two replications of different sub-paths in one repository, with
        // hasManyTargets false, share one set of keys.
        this.rootPath = RepoPathFactory.create(replicationBaseSettings.getRepoPath().getRepoKey(), "");
        this.hasManyTargets = hasManyTargets;
        this.includesPattern = includesPattern;
        this.excludesPattern = excludesPattern;
        this.replicationBaseSettings = replicationBaseSettings;
        repoKey = repoPath.getRepoKey();
        remoteUrl = replicationBaseSettings.getUrl();
        properties = new PropertiesImpl();
        this.propertiesService = propertiesService;
        this.nodeEventCursorService = nodeEventCursorService;
    }

    /**
     * An absent signature reads as "", which never equals a non-blank computed hash. So the first
     * run, or a run after resetSettingsSignature, counts as a settings change.
     */
    public boolean isSignatureChanged() {
        String calcSettingsSignature =
                calcSettingsSignature(replicationBaseSettings, includesPattern, excludesPattern,
                        hasManyTargets);
        if (StringUtils.isBlank(calcSettingsSignature)) {
            return true;
        }

        String prevSig = getSettingsSignature();
        return !calcSettingsSignature.equals(prevSig);
    }

    private static String calcSettingsSignature(ReplicationBaseSettings replicationBaseSettings,
            String includesPattern,
            String excludesPattern, boolean hasManyTargets) {
        return calcSettingsSignature(replicationBaseSettings.getRepoPath(), replicationBaseSettings.isDeleteExisting(),
                replicationBaseSettings.isIncludeProperties(), includesPattern, excludesPattern, hasManyTargets);
    }

    /**
     * Parts are joined with no separator and blank patterns become "", so null and whitespace
     * patterns hash the same. For example, repo "libs", path "a", true, false, no patterns and
     * false give "libsatruefalsefalse" before SHA-1.
     */
    private static String calcSettingsSignature(RepoPath repoPath, boolean deleteExisting, boolean includeProperties,
            String includePattern,
            String excludePattern, boolean hasManyTargets) {
        includePattern = StringUtils.isBlank(includePattern) ? "" : includePattern;
        excludePattern = StringUtils.isBlank(excludePattern) ? "" : excludePattern;
        String sigString = repoPath.getRepoKey() + repoPath.getPath() + deleteExisting + includeProperties +
                includePattern + excludePattern + hasManyTargets;
        return ChecksumUtils.calculateSha1(IOUtils.toInputStream(sigString));
    }

    /**
     * A missing cursor yields 0 without creating one, unlike the two progress getters below, which
     * insert the cursor on first read.
     */
    public long getStartTime() {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".start");
        NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
        if (cursor == null) {
            return 0L;
        }

        return cursor.getEventMarker();
    }

    public long getFinished() {
        // NumberUtils.toLong turns an empty or non-numeric value into 0, so a replication that
        // never finished reports 0.
        return NumberUtils.toLong(getPropValueBySuffix(".finished"));
    }

    private String getSettingsSignature() {
        return getPropValueBySuffix(".sig");
    }

    public String getStatus() {
        return getPropValueBySuffix(".result");
    }

    public long getEventProgress() {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".events");
        NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
        if (cursor == null) {
            // The cursor is created at this first read so that it exists from then on; the caller
            // gets 0, meaning no events processed yet.
            nodeEventCursorService.insertCursor(cursorName, NodeEventCursorType.INCREMENTAL_REPLICATION_PROGRESS);
            return 0L;
        }
        return cursor.getEventMarker();
    }

    public long getStatsEventProgress() {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".stats");
        NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
        if (cursor == null) {
            nodeEventCursorService.insertCursor(cursorName, NodeEventCursorType.INCREMENTAL_REPLICATION_STATS_PROGRESS);
            return 0L;
        }
        return cursor.getEventMarker();
    }

    /**
     * A property can hold several values, but only the first one from the set's iterator is used.
     * A missing key and an empty set both give "".
     */
    private String getPropValueBySuffix(String suffix) {
        String propertyKey = getCurrentReplicationPropPrefix() + suffix;
        Set<String> values = properties.get(propertyKey);
        if (values != null) {
            return values.isEmpty() ? "" : values.iterator().next();
        }
        return "";
    }

    private void updateLastFinished(long lastFinished) {
        updateLastFinished(Long.toString(lastFinished));
    }

    private void updateLastFinished(String lastFinished) {
        updateProperty(".finished", lastFinished);
    }

    public void updateStatsProgress(long value) {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".stats");
        nodeEventCursorService
                .updateOrInsertCursor(new NodeEventCursor(cursorName, value,
                        NodeEventCursorType.INCREMENTAL_REPLICATION_STATS_PROGRESS));
    }

    public void updateEventsProgress(long value) {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".events");
        nodeEventCursorService
                .updateOrInsertCursor(new NodeEventCursor(cursorName, value,
                        NodeEventCursorType.INCREMENTAL_REPLICATION_PROGRESS));
    }

    private void updateStartTime(long startTime) {
        String cursorName = ReplicationCursorUtils.getCursorName(repoKey, remoteUrl, ".start");
        nodeEventCursorService
                .updateOrInsertCursor(new NodeEventCursor(cursorName, startTime,
                        NodeEventCursorType.INCREMENTAL_REPLICATION_START));
    }

    private void updateSettingsSignature(String sig) {
        updateProperty(".sig", sig);
    }

    private void updateResult(String msg) {
        updateProperty(".result", msg);
    }

    public void resetSettingsSignature() {
        // Stores null under the signature key, so the next comparison no longer finds the
        // previously saved hash.
        updateSettingsSignature(null);
    }

    /**
     * Keep track of the strategy to be used the next time the replication is started (only once).
     *
     * @return The strategy to be used for the next incremental push replication
     */
    public PushStrategy getAndResetForcedStrategy() {
        String value = getPropValueBySuffix(ONCE_TREE_REPLICATION_STRATEGY);
        // The property is cleared only when it holds a value, so reading an unset strategy
        // triggers no write to storage.
        if (!StringUtils.isBlank(value)) {
            //Was set for one push replication only
            setTreeReplicationStrategy(null);
        }
        return PushStrategy.fromString(value);
    }

    public void useTreeStrategy() {
        setTreeReplicationStrategy(PushStrategy.TREE);
    }

    public void setTreeReplicationStrategy(PushStrategy value) {
        String valueToUse = value == null ? null : value.name();
        updateProperty(ONCE_TREE_REPLICATION_STRATEGY, valueToUse);
    }

    /**
     * Sends only the one key to the service, then rebuilds the cache from the full set it returns.
     * For repo "libs" with a single target and suffix ".sig", the key is
     * "artifactory.replication.libs.sig".
     */
    private void updateProperty(String suffix, String value) {
        String key = getCurrentReplicationPropPrefix() + suffix;
        Properties props = new PropertiesImpl();
        props.put(key, value);
        Properties updated = update(props);
        // If update took its fallback path, the set being copied back is a snapshot of the cache
        // taken before this clear. The cache therefore keeps its old contents, without the new
        // value.
        properties.clear();
        properties.putAll(updated);
    }

    /**
     * Load or reload properties map from backend storage
     */
    protected void load() {
        Properties loaded = propertiesService.getProperties(rootPath);
        properties.clear();
        properties.putAll(loaded);
    }

    /**
     * propagate updated props to backend storage
     */
    protected Properties update(Properties props) {
        Properties updated = propertiesService.updateProperties(rootPath, props);
        // The fallback must be a copy, because updateProperty clears the cache before putAll.
        // Handing back the cache itself would leave it empty.
        if (updated == null) {
            //if it is null for some reason (which is really really wrong) the original properties will be returned
            log.warn("Can't find properties for {}", rootPath);
            // Returns a copy of the cache rather than the cache instance itself.
            return new PropertiesImpl(properties);
        }
        return updated;
    }

    public String getStartedPropKey() {
        return getCurrentReplicationPropPrefix() + ".started";
    }

    String getFinishedPropKey() {
        return getCurrentReplicationPropPrefix() + ".finished";
    }

    String getStatusPropKey() {
        return getCurrentReplicationPropPrefix() + ".result";
    }

    private String getCurrentReplicationPropPrefix() {
        return "artifactory.replication." + repoKey + getUniqueReplicationKey();
    }

    private String getUniqueReplicationKey() {
        if (!hasManyTargets) {
            return "";
        }

        return remoteUrl.replaceAll("^(http|https)://", "_").replaceAll("[/:]", "_");
    }

    public Properties getProperties() {
        // Hands out a new PropertiesImpl built from the cache, so callers cannot change the cached
        // entries through the returned object.
        return new PropertiesImpl(properties);
    }

    private static String getReplicationResultStatus(BasicStatusHolder statusHolder) {
        String result;
        // Errors take precedence over warnings, so a holder with both is recorded as "error".
        if (statusHolder.hasErrors()) {
            result = "error";
        } else if (statusHolder.hasWarnings()) {
            result = "warn";
        } else {
            result = "ok";
        }
        return result;
    }

    public void markStartTime(long startTime) {
        updateStartTime(startTime);
    }

    /**
     * Writes the finished time, the result and the signature as three separate property updates.
     * The signature is saved for every outcome, including "error".
     */
    public void markReplicationEnded(long finishTime, BasicStatusHolder statusHolder) {
        statusHolder.debug("Found existing replication root location at '" + rootPath +
                "' - marking with replication ended property.", log);
        updateLastFinished(finishTime);
        String result = getReplicationResultStatus(statusHolder);
        updateResult(result);
        saveSignature();
    }

    public void saveSignature() {
        updateSettingsSignature(
                calcSettingsSignature(replicationBaseSettings, includesPattern, excludesPattern, hasManyTargets));
    }

    public boolean isStatusOK() {
        // The comparison ignores case, and an empty or missing status gives false.
        return "ok".equalsIgnoreCase(getStatus());
    }
}
