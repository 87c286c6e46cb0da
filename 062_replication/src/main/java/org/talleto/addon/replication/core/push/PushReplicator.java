/*
 * Runs push replication for a local repository path. replicate(settings) first builds an optional
 * function that gives a reason to skip a path. It then builds a context that owns a new status
 * holder, counter and request executor. Next it selects and runs a push strategy, then logs the
 * stored replication state and a summary. Finally it closes the executor and returns the context
 * to the caller.
 */
package org.talleto.addon.replication.core.push;

import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.BasicReplicationCounter;
import org.talleto.addon.replication.core.push.incremental.PushReplicationStateManager;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategyExecutor;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategySelector;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.cache.expirable.CacheExpiry;
import org.talleto.repo.local.IsLocalGenerated;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replication for local folders.
 */
public class PushReplicator {
    private static final Logger log = LoggerFactory.getLogger(PushReplicator.class);

    /**
     * Main replication entry point.
     *
     * @param replicationSettings The replication settings.
     * @return The replication context.
     */
    public ReplicationContext<PushReplicationSettings> replicate(PushReplicationSettings replicationSettings) {
        InternalArtifactoryContext artifactoryContext = InternalContextHelper.get();
        String repoKey = replicationSettings.getRepoPath().getRepoKey();

        // Stays null when the skip-check property is on; otherwise the function returns a reason
        // string for a path to skip, or null to replicate it.
        Function<RepoPath, String> skipReplicateReason = null;
        if (shouldSkipLocalGeneraatedCheckForTest()) {
            String name = ConstantValues.replicationSkipCheckLocalGenerated.name();
            log.info("Replication would include local generated files (property {}) ", name);
        } else {
            skipReplicateReason = buildShouldReplicatePredicate(artifactoryContext, repoKey);
        }
        ReplicationContext<PushReplicationSettings> context =
                createPushReplicationContext(artifactoryContext, replicationSettings, skipReplicateReason);

        replicate(context);
        // The request executor of the context is not used after the replication
        IOUtils.closeQuietly(context.requestExecutor);
        return context;
    }

    private void replicate(ReplicationContext<PushReplicationSettings> context) {

        PushReplicationSettings replicationSettings = context.settings;
        // A precondition: the private overload requires settings to be present in the context.
        if (replicationSettings == null) {
            throw new IllegalArgumentException("Cannot replicate without settings");
        }
        BasicStatusHolder statusHolder = context.statusHolder;
        BasicReplicationCounter counter = (BasicReplicationCounter) context.counter;

        statusHolder.status("Starting local folder replication for '" +
                replicationSettings.getRepoPath().getRepoKey() + "'.", log);

        // If event log commit duration is not set, define it based on a system property
        if (replicationSettings.eventLogUnstableDurationMillis < 0) {
            replicationSettings.eventLogUnstableDurationMillis = ConstantValues.replicationEventLogCommitDurationMillis.getLong();
        }

        // The strategy name is recorded on the counter and the strategy is stored in the settings
        // before execute runs.
        PushReplicationStrategySelector strategySelector = new PushReplicationStrategySelector(context);
        PushReplicationStrategyExecutor strategy = strategySelector.getReplicationStrategy();
        log.info("{} Push Replication strategy selected for {}",
                strategy.getStrategy(), replicationSettings.getRepoPath());
        counter.setStrategyName(strategy.getStrategyName());
        replicationSettings.setReplicationStrategy(strategy.getStrategy());
        strategy.execute();
        // The state is loaded only after execute, so the logged event progress, start time and
        // finished flag are the values present once the strategy has run.
        PushReplicationStateManager localReplicationState = PushReplicationStateManager.createAndLoad(
                context.artifactoryContext, replicationSettings);
        log.debug("Properties: {}", localReplicationState.getProperties());
        log.info("Event progress timestamp is {} (start {} finished {})",
                localReplicationState.getEventProgress(), localReplicationState.getStartTime(),
                localReplicationState.getFinished());
        // The error and warning counts are appended only when either is nonzero, for example "...
        // . 2 errors and 0 warnings were produced during the process."
        String summaryMessage = counter.finished("local ");
        int errors = statusHolder.getErrors().size();
        int warnings = statusHolder.getWarnings().size();
        if (errors != 0 || warnings != 0) {
            summaryMessage += ". " + errors + " errors and " + warnings + " warnings were produced during the process.";
            log.debug("Counter {}", counter);
        }
        String completedMessage = replicationSettings.getUrl().replaceAll("^(http|https)://", "")
                .replaceAll("[/:]", "_") + " " + summaryMessage;
        statusHolder.status(completedMessage, log);
    }

    private static ReplicationContext<PushReplicationSettings> createPushReplicationContext(
            InternalArtifactoryContext artifactoryContext, PushReplicationSettings replicationSettings,
            Function<RepoPath, String> skipLocalGeneratedPredicate) {
        // Verbose mode is on for this status holder, which is used for the whole run.
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        statusHolder.setVerbose(true);
        ReplicationContext<PushReplicationSettings> context = new ReplicationContext<>();
        context.artifactoryContext = artifactoryContext;
        context.settings = replicationSettings;
        // The counter is keyed by the string form of the replication root path.
        context.counter = new BasicReplicationCounter(replicationSettings.getRepoPath().toPath());
        context.statusHolder = statusHolder;
        context.skipReplicateReason = skipLocalGeneratedPredicate;
        // The executor belongs to this context; the public replicate method closes it after the
        // run.
        context.requestExecutor = new PushReplicationRequestExecutor(replicationSettings);
        return context;
    }

    /**
     * The repository type is looked up once, when the function is built. The returned function
     * yields null for a path to replicate. It yields a message for a path that belongs to another
     * repo key (also logged as a warning) or for a local-generated path.
     */
    public static Function<RepoPath, String> buildShouldReplicatePredicate(
            InternalArtifactoryContext artifactoryContext, String repoKey) {
        RepositoryService repositoryService = artifactoryContext.getBean(RepositoryService.class);
        RepoType repoType = repositoryService.repoDescriptorByKey(repoKey).getType();
        // The method reference binds the CacheExpiry bean now, so each later check uses that same
        // instance.
        IsLocalGenerated localGenerated = artifactoryContext.beanForType(CacheExpiry.class)::isLocalGenerated;
        return itemPathToCheck -> {
            String path = itemPathToCheck.getPath();
            if (!itemPathToCheck.getRepoKey().equals(repoKey)) {
                String msg = String.format("Path %s should have matched repoKey %s", path, repoKey);
                log.warn(msg);
                return msg;
            }
            return localGenerated.isLocalGenerated(repoType, repoKey, path) ?
                    String.format("Repository %s type %s path %s is LocalGenerated.", repoKey, repoType, path) :
                    null;
        };

    }

    /**
     * The constant is read on each call, so a change to it takes effect on the next replicate run.
     */
    private static boolean shouldSkipLocalGeneraatedCheckForTest() {
        return ConstantValues.replicationSkipCheckLocalGenerated.getBoolean();
    }

}
