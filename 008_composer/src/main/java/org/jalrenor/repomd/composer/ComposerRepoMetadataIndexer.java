/*
 * Writes the repository-wide Composer root metadata to the root metadata path. The document is
 * fixed and holds only a search URL template and a lazy provider URL template. The index events
 * are ignored, and each call rebuilds and overwrites the same content while the work context is in
 * system mode. Serialization and write failures are logged and rethrown as IllegalStateException.
 */
package org.jalrenor.repomd.composer;

import java.io.ByteArrayInputStream;

import javax.annotation.Nullable;

import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.composer.context.ComposerRepoIndexWorkContext;
import org.jalrenor.repomd.composer.model.ComposerRootMetadata;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composer metadata indexer.
 */
public class ComposerRepoMetadataIndexer implements RepoMetadataIndexer<ComposerRepoIndexWorkContext, IndexEvent> {

    private static final Logger log = LoggerFactory.getLogger(ComposerRepoMetadataIndexer.class);

    /*
    * (non-Javadoc)
    *
    * @see
    * org.jalrenor.repomd.RepoMetadataIndexer#index(org.jalrenor.repomd.Repo,
    * org.jalrenor.repomd.IndexEvent[])
    */

    @Override
    public void index(Repo<ComposerRepoIndexWorkContext> repo, @Nullable IndexEvent[] indexEvents) {
        // System mode is set for the whole write and cleared in finally, even when write throws
        // IllegalStateException.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<ComposerRepoIndexWorkContext> repo) {
        ComposerRootMetadata rootMetadata = new ComposerRootMetadata();
        // %query%, %type% and %package% are written as literal placeholders in the JSON; this
        // class never substitutes them.
        rootMetadata.search = "search.json?q=%query%&type=%type%";
        rootMetadata.providerLazyUrl = "p/%package%.json";
        write(repo, rootMetadata);
    }

    private void write(Repo<ComposerRepoIndexWorkContext> repo, ComposerRootMetadata rootMetadata) {
        ObjectMapper mapper = new ObjectMapper();

        log.info("Preparing to write composer repository metadata for repository '{}'", repo.getId());

        try {
            // The root document is serialized compactly, unlike the pretty-printed per-package
            // file.
            byte[] bytes = mapper.writeValueAsBytes(rootMetadata);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            repo.write(ComposerUtils.getRootMetadataPath(), in);
            log.info("Finished writing composer repo metadata for repository '{}'", repo.getId());
        } catch (Exception e) {
            log.error("An error occurred while indexing repo: '" + repo.getId() + "': {}", e.getMessage());
            log.debug("An error occurred while indexing repo: '" + repo.getId() + "'", e);
            // Unlike the package indexer, failures here propagate to the caller: after logging,
            // the cause is wrapped in IllegalStateException.
            throw new IllegalStateException("An error occurred while indexing repo: '" + repo.getId() + "'", e);
        }
    }
}
