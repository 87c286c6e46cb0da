/*
 * Carries a distribution's status holder plus either a file size, from a successful deploy, or a
 * file transaction id, from a replicator failure. Each public constructor sets at most one of the
 * two, and the other stays null.
 */
package org.talleto.addon.distribution.strategy;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.talleto.api.common.BasicStatusHolder;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DistributeArtifactResponse {

    private BasicStatusHolder statusHolder;
    private Long fileSize;
    private String fileTransactionId;

    public DistributeArtifactResponse(BasicStatusHolder statusHolder) {
        this.statusHolder = statusHolder;
    }

    public DistributeArtifactResponse(BasicStatusHolder statusHolder, Long fileSize) {
        this.statusHolder = statusHolder;
        this.fileSize = fileSize;
    }

    public DistributeArtifactResponse(BasicStatusHolder statusHolder, String fileTransactionId) {
        this.statusHolder = statusHolder;
        this.fileTransactionId = fileTransactionId;
    }
}
