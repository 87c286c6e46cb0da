/*
 * Looks up the artifacts of one local Opkg repository for the repomd indexer. findArtifacts builds
 * an AQL item query scoped to the repository key, path and name. It runs the query eagerly through
 * the inherited AQL service and wraps each resulting row as an ArtifactoryArtifact. A blacked-out
 * repository yields no artifacts, and the repository key comes from the work context's repo id.
 */
package org.talleto.addon.opkg.repo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.dpkgcommon.repo.DpkgLocalAdapter;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter so we can resolve metaData resources from local OPKG repositories.
 *
 */
public class OpkgLocalAdapter extends DpkgLocalAdapter<OpkgRepoWorkContext> {

    private static final Logger log = LoggerFactory.getLogger(OpkgLocalAdapter.class);

    public OpkgLocalAdapter(OpkgRepoWorkContext context) {
        // The work context's repo id becomes the repository key that the inherited search fields
        // use.
        super(context, context.getRepoId());
    }

    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        // Returns an empty result without querying, so indexing a blacked-out repository sees no
        // packages at all.
        if (isRepoBlackedOut()) {
            return Collections.emptyList();
        }

        if (StringUtils.isBlank(path)) {
            log.debug("Got empty path to search by - searching in root");
            // A blank or null path becomes ".", the repository root, so the path filter is never
            // given an empty pattern.
            path = ".";
        }
        log.trace("Searching for Opkg artifacts by path: {}:{}/{}", repoKey, path, name);

        AqlApiItem query = AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.repo().equal(repoKey),
                AqlApiItem.path().matches(path),
                AqlApiItem.name().matches(name)));

        return collectArtifactsFromSearchResults(query);
    }

    private List<Artifact> collectArtifactsFromSearchResults(AqlApiItem query) {
        // Eager execution loads every matching row before mapping, and toFileInfo comes from the
        // superclass.
        AqlEagerResult<AqlItem> aqlQueryResult = aqlService.executeQueryEager(query);
        return aqlQueryResult.getResults().stream()
                .map(toFileInfo)
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }
}
