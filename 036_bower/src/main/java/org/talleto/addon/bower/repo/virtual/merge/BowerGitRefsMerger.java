/*
 * Merges the git refs of one package from all Bower repos behind a virtual repo into a single
 * GitRefs. initMergedResult creates that object once per getMergedResult call, and each merge call
 * parses one repo's OK response and merges it in place. The result is therefore the shared object,
 * not merge's return value, which is always null.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.model.git.parser.GitRefsParser;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Gets git refs (branches + tags) for a package name and merge them into one GitRefs
 */
@Component
public class BowerGitRefsMerger extends BowerMerger<GitRefs> {

    private static final Logger log = LoggerFactory.getLogger(BowerGitRefsMerger.class);

    @Override
    protected GitRefs initMergedResult() {
        return new GitRefs();
    }

    @Override
    protected GitRefs merge(RealRepo realRepo, GitRefs mergedRefs, BowerMergeContext context) {
        String repoKey = realRepo.getKey();
        Response responseFromRepo = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                BowerLocalRepoHandler localHandler = new BowerLocalRepoHandler();
                responseFromRepo = localHandler.gitRefs(createBowerRepo(repoKey), context.gitOrg, context.gitRepo);
            } else {
                responseFromRepo = remoteHandler.gitRefs(createBowerRepo(repoKey), context.gitOrg, context.gitRepo);
            }
        }
        if (responseNotEmpty(responseFromRepo)) {
            // parse the response entity and merge the results into one GitRefs
            InputStream inputStream = (InputStream) responseFromRepo.getEntity();
            try {
                // The refs are parsed in full before merging, so a stream that fails partway
                // through leaves mergedRefs untouched by this repo.
                GitRefs repoRefs = GitRefsParser.parse(inputStream);
                mergedRefs.merge(repoRefs);
            } catch (IOException e) {
                // A parse failure only skips this repo; refs already merged from earlier repos are
                // kept.
                log.debug("Unable to get stream from refs response return by repo '{}'", repoKey);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return null;
    }
}
