/*
 * Validates a push replication context before it is used, in a fixed order. First, the local
 * repository descriptor of the replication root is checked by the replication service. Next, the
 * target URL is resolved into the settings. Then a request executor is required, and the target
 * server info is resolved.
 */
package org.talleto.addon.replication.core.push;

import java.io.IOException;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfoResolver;
import org.talleto.addon.replication.core.context.server.TargetServerUrlResolver;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

public class ReplicationValidatorHelper {
    private final RepositoryService repoService;
    private final InternalReplicationService replicationService;

    /**
     * Private: an instance is created only inside validateDescriptor, from beans that are looked
     * up on each call.
     */
    private ReplicationValidatorHelper(RepositoryService repoService,
            InternalReplicationService replicationService) {
        this.repoService = repoService;
        this.replicationService = replicationService;
    }

    private void validateRepoDescriptor(RepoPath replicationRoot) {
        LocalRepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(replicationRoot.getRepoKey());
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, replicationRoot);
    }

    /**
     * If validation or URL resolution throws, the later steps are not reached. The executor check
     * comes after both, so a missing executor is reported only after they have passed.
     */
    public static void validate(ReplicationContext<PushReplicationSettings> context) throws IOException {
        validateDescriptor(context);

        TargetServerUrlResolver.resolveSettingsUrl(context);

        if (context.requestExecutor == null) {
            throw new IllegalStateException("Can't validate without requestExecutor");
        }
        // This runs last, so the settings URL has already been resolved by the time the target
        // info is fetched.
        TargetServerInfoResolver.resolveTargetInfo(context);
    }

    private static void validateDescriptor(ReplicationContext<PushReplicationSettings> context) {
        RepositoryService repoService = context.artifactoryContext.beanForType(RepositoryService.class);
        InternalReplicationService replicationService =
                context.artifactoryContext.beanForType(InternalReplicationService.class);
        ReplicationValidatorHelper replicationValidatorHelper =
                new ReplicationValidatorHelper(repoService, replicationService);
        // The root comes from the settings, so context.settings must be set before validate is
        // called.
        RepoPath replicationRoot = context.settings.getRepoPath();
        replicationValidatorHelper.validateRepoDescriptor(replicationRoot);
    }
}
