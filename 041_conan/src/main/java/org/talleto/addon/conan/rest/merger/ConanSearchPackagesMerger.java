/*
 * Merges Conan package search results for the given packageModel and query from the real
 * repositories handed to merge into one map keyed by package id. merge gets each repository's map
 * from getSearchResults, which picks the local or remote handler, and mergeSearchResults folds it
 * into the inherited mergedMetadata field. The overridden getMergedResults runs the inherited pass
 * first and then reads that field, returning an empty map when nothing was merged. When several
 * repositories report the same package id, the metadata from the first one merged is kept.
 */
package org.talleto.addon.conan.rest.merger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;

import java.util.Collections;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.conan.rest.ConanV2RemoteRepoHandler;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.repo.RealRepo;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;

@Slf4j
public class ConanSearchPackagesMerger extends ConanMetadataMerger<Map<String, SearchResultsPackageMetadata>> {

    /**
     * Identifies what to search packages for; passed together with query to each handler's
     * searchPackages call.
     */
    private final ConanPackageModel packageModel;
    private final String query;
    private final HttpHeaders httpHeaders;
    private final RepoWorkContext context;
    private final RepoService repoService;

    public ConanSearchPackagesMerger(RepoWorkContext context, RepoService repoService, ConanPackageModel packageModel,
                                     String query, HttpHeaders httpHeaders, @NonNull ConanService conanService) {
        super(context, repoService, conanService);
        this.context = context;
        this.repoService = repoService;
        this.packageModel = packageModel;
        this.query = query;
        this.httpHeaders = httpHeaders;
    }

    @Override
    public Map<String, SearchResultsPackageMetadata> getMergedResults(boolean returnFirstFound) {
        super.getMergedResults(returnFirstFound);
        // If nothing was found across all real repositories, return an empty search results map instead of null
        return mergedMetadata == null ? Collections.emptyMap() : this.mergedMetadata;
    }

    @Override
    protected boolean merge(RealRepo realRepo) {
        String realRepoKey = realRepo.getKey();
        Map<String, SearchResultsPackageMetadata> searchResults;
        try {
            searchResults = getSearchResults(realRepo, realRepoKey);
        } catch (WebApplicationException e) {
            // An error from a single repo is not fatal - skip this repo and go to the next
            log.debug("Search results from '{}' returned an error: {}", realRepoKey, e.getMessage());
            // A failing repository is skipped so the remaining repositories can still contribute.
            return false;
        }
        if (searchResults == null) {
            log.trace("Couldn't find Conan package search results in {}, continue to next repo", realRepoKey);
            return false;
        }

        mergeSearchResults(searchResults);
        return true;
    }

    private void mergeSearchResults(Map<String, SearchResultsPackageMetadata> searchResults) {
        // The first map becomes mergedMetadata; later maps add only ids not yet present. Example:
        // repo A gives {p1: m1}, repo B gives {p1: m2, p2: m3}, and the merged map is {p1: m1, p2:
        // m3}.
        if (mergedMetadata == null) {
            // We don't have anything - take as-is
            mergedMetadata = searchResults;
        } else {
            // Add the new results, keeping the first one found for each package id
            searchResults.forEach((packageId, result) -> mergedMetadata.putIfAbsent(packageId, result));
        }
    }

    private Map<String, SearchResultsPackageMetadata> getSearchResults(RealRepo realRepo, String realRepoKey) {
        // Blacked-out repositories return null without any handler being called, which merge
        // treats as no results.
        if (realRepo.isBlackedOut()) {
            return null;
        }

        // Each handler gets a copy of the context rekeyed to this repository, so it works against
        // that repository rather than the request's original one.
        RepoWorkContext realRepoContext = context.copyWithRepoKey(realRepoKey);
        if (realRepo.isLocal()) {
            // Only local repositories run the inherited reindex check before searching; remote
            // ones go straight to the remote handler.
            runReindexIfNeeded(realRepo);
            log.debug("{} is a local Conan repository, fetching search results via local Conan handler", realRepoKey);
            ConanV2LocalRepoHandler localRepoHandler = new ConanV2LocalRepoHandler(realRepoContext, repoService,
                    httpHeaders);
            return localRepoHandler.searchPackages(packageModel, query);
        } else {
            log.debug("{} is a remote Conan repository, fetching search results via remote Conan handler", realRepoKey);
            ConanV2RemoteRepoHandler remoteRepoHandler = new ConanV2RemoteRepoHandler(realRepoContext, repoService,
                    httpHeaders);
            return remoteRepoHandler.searchPackages(packageModel, query);
        }
    }
}
