/*
 * Runs a package search against every Bower repo behind a virtual repo and merges the hits into
 * one map keyed by package name. Each merge call searches one repo, local or remote, and passes
 * every hit to conditionalAddToResults. That method drops hits with a blank name or url and, when
 * a name is already present, keeps whichever info compares higher. The map is filled in place, and
 * merge returns null.
 */
package org.talleto.addon.bower.repo.virtual.merge;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Search from a specific search strings and merge the results
 */
@Component
public class BowerSearchMerger extends BowerMerger<Map<String, BowerPackageInfo>> {
    private static final Logger log = LoggerFactory.getLogger(BowerSearchMerger.class);

    @Override
    protected Map<String, BowerPackageInfo> initMergedResult() {
        // This is a plain hash map, so the merged hits come back in no particular order.
        return Maps.newHashMap();
    }

    @Override
    protected Map<String, BowerPackageInfo> merge(RealRepo realRepo, Map<String, BowerPackageInfo> mergedSearchResults,
                                                  BowerMergeContext context) {

        if (!realRepo.isBlackedOut()) {
            Set<BowerPackageInfo> repoResults = searchRepo(realRepo, context.searchString);
            for (BowerPackageInfo packageInfo : repoResults) {
                conditionalAddToResults(packageInfo, mergedSearchResults);
            }
        }
        return null;    // results are accumulated in the given map
    }

    private Set<BowerPackageInfo> searchRepo(RealRepo repoToSearch, String searchString) {
        Response searchResponse;
        if (repoToSearch.isLocal()) {
            BowerLocalRepoHandler localBowerHandler = new BowerLocalRepoHandler();
            searchResponse = localBowerHandler.search(createBowerRepo(repoToSearch.getKey()), searchString);
        } else {
            searchResponse = remoteHandler.search(createBowerRepo(repoToSearch.getKey()), searchString);
        }
        // Any entity other than a Set, including null, counts as a failed search: it is logged and
        // an empty set is returned, so this repo adds no hits.
        if (searchResponse.getEntity() instanceof Set) {
            return (Set<BowerPackageInfo>) searchResponse.getEntity();
        }
        log.debug("Error parsing search response returned by '{}' for search string '{}'", repoToSearch.getKey(),
                searchString);
        return Sets.newHashSet();
    }
}
