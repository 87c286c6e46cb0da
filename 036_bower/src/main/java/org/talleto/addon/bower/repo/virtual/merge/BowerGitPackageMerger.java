/*
 * Collects the git refs of one package from every Bower repo behind a virtual repo and records
 * which repo key each parsed GitRefs came from. Each getMergedResult call creates one shared map,
 * and each merge call fills it in place, local repos first and then remote ones; merge always
 * returns null. Empty, non-OK or blacked-out answers add nothing and throw nothing, so no repo
 * stops the loop.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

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
 * Gets git refs (branches + tags) for a package name and create a map of git refs and their repo key
 */
@Component
public class BowerGitPackageMerger extends BowerMerger<Map<GitRefs, String>> {

    private static final Logger log = LoggerFactory.getLogger(BowerGitPackageMerger.class);

    @Override
    protected Map<GitRefs, String> initMergedResult() {
        // Insertion order follows the order in which repos are visited, so entries from local
        // repos come before those from remote ones.
        return Maps.newLinkedHashMap();
    }

    @Override
    protected Map<GitRefs, String> merge(RealRepo realRepo, Map<GitRefs, String> mergedResults,
                                         BowerMergeContext context) {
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
            // parse the response entity and map the refs to their repo key
            InputStream inputStream = (InputStream) responseFromRepo.getEntity();
            try {
                GitRefs gitRefs = GitRefsParser.parse(inputStream);
                mergedResults.put(gitRefs, repoKey);
            } catch (IOException e) {
                log.debug("Unable to get stream from refs response return by repo '{}'", repoKey);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return null;
    }
}
