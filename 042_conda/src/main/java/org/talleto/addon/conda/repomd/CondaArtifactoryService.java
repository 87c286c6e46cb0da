/*
 * Runs artifact searches and folder moves for a single Conda repository on behalf of the shared
 * repository-metadata code. findArtifacts builds a query that filters by trimmed path and name and
 * asks for the md5, sha1 and sha256 checksums. It runs the query eagerly and returns only the
 * items visible to the current user, each wrapped as an artifact. move uses the inherited move on
 * most databases. On Oracle it moves just the two repodata files, one at a time.
 */
package org.talleto.addon.conda.repomd;

import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.common.repomd.CanonicalMoveService;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.DbService;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifactory Conda service.
 *
 */
public class CondaArtifactoryService extends CanonicalMoveService<CondaWorkContext> {
    private static final Logger log = LoggerFactory.getLogger(CondaArtifactoryService.class);

    public CondaArtifactoryService(CondaWorkContext context, String repoKey) {
        super(context, repoKey);
    }

    /*
     * Obtain the artifacts and get the checksum for them as well.
     */
    @Override
    public Iterable<Artifact> findArtifacts(String path, String name) {
        // Blank values become null, so the shared filter builder sees "no constraint" rather than
        // an empty string.
        name = StringUtils.isBlank(name) ? null : name.trim();
        path = StringUtils.isBlank(path) ? null : path.trim();
        RepoPath repoPath = repoPath(path);
        AqlApiItem query = AqlApiItem.create();

        query.include(AqlApiItem.md5Actual(), AqlApiItem.sha1Actual(), AqlApiItem.sha2());
        AqlBase.AndClause and = getFindArtifactsAndClauseFilters(path, name, repoPath);
        query.filter(and);
        log.debug("Executing artifact search query");
        // Eager execution loads the whole result set into memory before filtering.
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        // Results are checked for visibility one by one after the query. The raw cast turns the
        // list of ArtifactoryArtifact into Iterable<Artifact>.
        return (Iterable) allBlobs.getResults().stream().map(AqlConverts.toFileInfo).filter(info -> repoService.isRepoPathVisible(
                info.getRepoPath())).map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }

    /**
     * Override move method: on Oracle, moves repodata.json and current_repodata.json explicitly,
     * otherwise uses the regular move
     *
     * @param from - Repo path to move from
     * @param to   - Target repo path
     * @return - true if move was successful
     */
    @Override
    public boolean move(String from, String to) {
        DbService dbService = ContextHelper.get().beanForType(DbService.class);
        if (dbService.getDatabaseType() == DbType.ORACLE) {
            RepoPath fromRepoPath = repoPath(from.replace("/*", ""));
            RepoPath toRepoPath = repoPath(to);
            //Move repodata first then c_repodata
            RepoPath repoDataPath = new RepoPathImpl(fromRepoPath, "repodata.json");
            RepoPath currentRepoDataPath = new RepoPathImpl(fromRepoPath, "current_repodata.json");
            MoveMultiStatusHolder statusRepoData = repoService.move(repoDataPath, toRepoPath, false, false, true);
            // The second move runs even if the first one failed.
            MoveMultiStatusHolder statusCurrentRepoData = repoService.move(currentRepoDataPath, toRepoPath,
                    false, false, true);
            // Success requires both moves to finish with no error and no warning; one warning on
            // either file gives false.
            return !statusRepoData.isError() && !statusRepoData.hasWarnings() && !statusCurrentRepoData
                    .isError() && !statusCurrentRepoData.hasWarnings();
        } else {
            return super.move(from, to);
        }
    }
}
