/*
 * Merges Conan recipe search results from the real repositories handed to merge into one map whose
 * "results" key holds a set of strings. For each repository, merge asks getSearchResults for that
 * repository's map, which picks the local or remote handler, and mergeSearchResults folds it into
 * the inherited mergedMetadata field. The overridden getMergedResults runs the inherited pass
 * first and only then reads mergedMetadata, so that field is the state the two sides share.
 * Blacked-out repositories, handler errors and maps without a "results" key add nothing.
 */
package org.talleto.addon.conan.rest.merger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanSearchMerger extends ConanMetadataMerger<Map<String, Set<String>>> {

    /**
     * Search text passed unchanged to each repository's handler search call.
     */
    private final String query;
    private final HttpHeaders httpHeaders;
    /**
     * Kept here as well as in the superclass because getSearchResults needs them to build a
     * handler for each repository.
     */
    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanSearchMerger(@NonNull RepoWorkContext context, @NonNull RepoService repoService, String query,
                             HttpHeaders httpHeaders, @NonNull ConanService conanService) {
        super(context, repoService, conanService);
        this.context = context;
        this.repoService = repoService;
        this.query = query;
        this.httpHeaders = httpHeaders;
    }

    @Override
    public Map<String, Set<String>> getMergedResults(boolean returnFirstFound) {
        // The value returned by the superclass call is ignored; the answer is read from
        // mergedMetadata, which that pass fills through merge.
        super.getMergedResults(returnFirstFound);
        // If nothing was found across all real repositories, return an empty search results map instead of null
        return mergedMetadata == null ? createEmptySearchResult() : this.mergedMetadata;
    }

    private Map<String, Set<String>> createEmptySearchResult() {
        // Callers get the "results" key mapped to an empty set, so code that reads that key finds
        // an empty set rather than no entry.
        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("results", Collections.emptySet());
        return resultMap;
    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        Map<String, Set<String>> searchResults;
        try {
            searchResults = getSearchResults(realRepo, realRepoKey);
        } catch (WebApplicationException e) {
            // An error from a single repo is not fatal - skip this repo and go to the next
            log.debug("Search results from '{}' returned an error ({}), continue to next repo", realRepoKey,
                    e.getMessage());
            // Returning false reports that this repository contributed nothing; mergedMetadata is
            // left untouched.
            return false;
        }
        // Null comes from getSearchResults for a blacked-out repository, or from a handler that
        // returned null.
        if (searchResults == null) {
            log.trace("Couldn't find Conan search results in {}, continue to next repo", realRepoKey);
            return false;
        }

        mergeSearchResults(searchResults);
        return true;
    }

    private void mergeSearchResults(Map<String, Set<String>> searchResults) {
        Set<String> newResults = searchResults.get("results");
        // A map lacking the key is dropped without touching earlier results, yet merge still
        // returns true for it.
        if (newResults == null) {
            log.warn("Search results are not as expected (missing the 'results' key in map), cannot merge results");
            return;
        }

        // The first usable map becomes mergedMetadata itself, and later maps only add to its
        // "results" set, so a hit found in several repositories appears once. Example: repo A
        // gives {a/1}, repo B gives {a/1, b/2}, and the merged set is {a/1, b/2}.
        if (mergedMetadata == null) {
            // We don't have anything - take as-is
            mergedMetadata = searchResults;
        } else {
            // We have search results in the returned map or we wouldn't get it here - add the new results to them
            Set<String> currentResults = mergedMetadata.get("results");
            currentResults.addAll(newResults);
        }
    }

    private Map<String, Set<String>> getSearchResults(RealRepo realRepo, String realRepoKey) {
        // Blacked-out repositories return null without any handler being called, which merge
        // treats as no results.
        if (realRepo.isBlackedOut()) {
            return null;
        }

        RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
        // Local repositories run the inherited reindex check before the local handler searches;
        // remote repositories skip that check and go through the remote handler.
        if (realRepo.isLocal()) {
            runReindexIfNeeded(realRepo);
            log.debug("{} is a local Conan repository, fetching search results via local Conan handler", realRepoKey);
            ConanV2LocalRepoHandler localRepoHandler = new ConanV2LocalRepoHandler(realRepoContext, repoService,
                    httpHeaders);
            return localRepoHandler.search(query);
        } else {
            log.debug("{} is a remote Conan repository, fetching search results via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler = new ConanV2RemoteRepoHandler(realRepoContext, repoService,
                    httpHeaders);
            return remoteRepoHandler.search(query);
        }
    }
}
