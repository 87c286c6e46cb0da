/*
 * Repository service for Conan that answers artifact searches with a single AQL query. It uses the
 * work context and repository key given to the base class and returns only items the caller may
 * see, each wrapped as an artifact.
 */
package org.talleto.addon.conan.repomd;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifactory-backed Conan repository service.
 */
public class ConanArtifactoryService extends ArtifactoryService<ConanWorkContext> {

    private static final Logger log = LoggerFactory.getLogger(ConanArtifactoryService.class);

    public ConanArtifactoryService(ConanWorkContext workContext, String repoKey) {
        super(workContext, repoKey);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String path, String qStr) {
        // Blank inputs become null and others are trimmed, so "  " and an empty string both mean
        // no constraint in the filter built next.
        qStr = StringUtils.isBlank(qStr) ? null : qStr.trim();
        path = StringUtils.isBlank(path) ? null : path.trim();
        AqlApiItem query = AqlApiItem.create()
                .filter(getFindArtifactsAndClauseFilters(path, qStr, repoPath(path)));
        log.debug("Executing artifact search query");
        // The eager query loads every matching row into memory before the visibility filter runs.
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        // Each row goes to file info and is dropped when isRepoPathVisible rejects its path. The
        // rest are wrapped as ArtifactoryArtifact, and the raw cast makes the resulting list fit
        // Iterable of Artifact.
        return (Iterable) allBlobs.getResults().stream().map(toFileInfo).
                filter(info -> repoService.isRepoPathVisible(info.getRepoPath())).
                map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }
}
