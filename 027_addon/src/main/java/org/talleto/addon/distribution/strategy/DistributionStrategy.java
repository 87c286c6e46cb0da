/*
 * Contract for pushing an artifact's open stream to its target. Implementations record the outcome
 * in the given status and return it with a size or transaction id.
 */
package org.talleto.addon.distribution.strategy;

import javax.annotation.Nullable;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;
import org.talleto.resource.ResourceStreamHandle;

public interface DistributionStrategy {

    DistributeArtifactResponse distributeArtifact(String delegateToken, BasicStatusHolder status, String checksum,
            String auth, FileSpec fileSpec, ResourceStreamHandle artifactStreamHandle, String writerId,
            @Nullable String fileTransactionId);
}
