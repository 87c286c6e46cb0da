/*
 * Implements the Searches API for plugin scripts by turning each call into a search-controls
 * object or a direct SearchService call, then reducing the item results to repository paths. Every
 * controls-based search switches result limiting off and narrows the search to the given
 * repository keys through toRepoList. The two checksum searches share one helper keyed by checksum
 * type. AQL queries go through AqlService only after a caller and blank-query check, and the
 * streamed result is closed once the handler returns.
 */
package org.talleto.addon.plugin.services;

import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.plugin.aql.AqlResultImpl;
import org.talleto.api.rest.search.common.RestDateFieldName;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.archive.ArchiveSearchControls;
import org.talleto.api.search.archive.ArchiveSearchResult;
import org.talleto.api.search.artifact.ArtifactSearchControls;
import org.talleto.api.search.artifact.ArtifactSearchResult;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.api.search.gavc.GavcSearchControls;
import org.talleto.api.search.gavc.GavcSearchResult;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.result.AqlJsonStreamer;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlRowResult;
import org.talleto.build.BuildRun;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.search.Searches;
import org.talleto.search.aql.AqlResult;
import org.talleto.search.aql.AqlResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchesImpl implements Searches {
    private static final Logger log = LoggerFactory.getLogger(Searches.class);

    @Inject
    private SearchService searchService;

    @Autowired
    private AqlService aqlService;

    @Autowired
    private AuthorizationService authService;

    @Override
    public List<RepoPath> artifactsByName(String query, String... repositories) {
        ArtifactSearchControls controls = new ArtifactSearchControls();
        // Limiting is switched off in every controls-based method here, so the service is not
        // asked to cap the number of hits.
        controls.setLimitSearchResults(false);
        controls.setSelectedRepoForSearch(toRepoList(repositories));
        controls.setQuery(query);
        List<ArtifactSearchResult> results = searchService.searchArtifacts(controls).getResults();
        List<RepoPath> repoPaths = new ArrayList<>(results.size());
        populateRepoPaths(results, repoPaths);
        return repoPaths;
    }

    @Override
    public List<RepoPath> itemsByProperties(SetMultimap<String, String> properties, String... repositories) {
        PropertySearchControls controls = new PropertySearchControls();
        controls.setLimitSearchResults(false);
        controls.setSelectedRepoForSearch(toRepoList(repositories));
        // A SetMultimap can hold several values per name, and each name/value pair becomes its own
        // put call; for example {license=[MIT, ASL]} adds two criteria for license.
        for (Map.Entry<String, String> entry : properties.entries()) {
            String name = entry.getKey();
            String value = entry.getValue();
            controls.put(name, value, true);
        }

        List<PropertySearchResult> results = searchService.searchProperty(controls).getResults();
        List<RepoPath> repoPaths = new ArrayList<>(results.size());
        populateRepoPaths(results, repoPaths);
        return repoPaths;
    }

    @Override
    public List<RepoPath> archiveEntriesByName(String query, String... repositories) {
        ArchiveSearchControls controls = new ArchiveSearchControls();
        controls.setLimitSearchResults(false);
        controls.setName(query);
        controls.setSelectedRepoForSearch(toRepoList(repositories));
        List<ArchiveSearchResult> results = searchService.searchArchiveContent(controls).getResults();
        List<RepoPath> repoPaths = new ArrayList<>(results.size());
        // Only results flagged as real entries are kept. Each one becomes a path inside its
        // archive by joining the archive path and the entry path with '!'; for example archive
        // libs/a.jar and entry com/X.class give libs/a.jar!com/X.class under the same repo key.
        results.stream()
                .filter(ArchiveSearchResult::isRealEntry)
                .forEach(result -> {
                    RepoPath repoPath = result.getItemInfo().getRepoPath();
                    RepoPath entryRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey(), repoPath
                            .getPath() + '!' + result.getEntryPath());
                    repoPaths.add(entryRepoPath);
                });
        return repoPaths;
    }

    @Override
    public List<RepoPath> artifactsByGavc(@Nullable String groupId, @Nullable String artifactId, @Nullable String
            version, @Nullable String classifier, String... repositories) {
        GavcSearchControls controls = new GavcSearchControls();
        controls.setLimitSearchResults(false);
        controls.setGroupId(groupId);
        controls.setArtifactId(artifactId);
        controls.setVersion(version);
        controls.setClassifier(classifier);
        controls.setSelectedRepoForSearch(toRepoList(repositories));
        List<GavcSearchResult> results = searchService.searchGavc(controls).getResults();
        List<RepoPath> repoPaths = new ArrayList<>(results.size());
        populateRepoPaths(results, repoPaths);
        return repoPaths;
    }

    @Override
    public Set<RepoPath> artifactsBySha1(String sha1, String... repositories) {
        return artifactsByChecksum(ChecksumType.sha1, sha1, repositories);
    }

    @Override
    public Set<RepoPath> artifactsBySha256(String sha256, String... repositories) {
        return artifactsByChecksum(ChecksumType.sha256, sha256, repositories);
    }

    /**
     * Backs both artifactsBySha1 and artifactsBySha256, which differ only in the checksum type.
     * Any exception from the search service, including unchecked ones, is rethrown wrapped in a
     * RuntimeException.
     */
    private Set<RepoPath> artifactsByChecksum(ChecksumType checksumType, String checksum, String[] repositories) {
        log.debug("Starting to search for artifacts by checksum");
        ChecksumSearchControls controls = new ChecksumSearchControls();
        controls.setLimitSearchResults(false);
        controls.setSelectedRepoForSearch(toRepoList(repositories));
        controls.addChecksum(checksumType, checksum);
        try {
            Set<RepoPath> repoPaths = searchService.searchArtifactsByChecksum(controls);
            log.debug("Finished to search for artifacts by checksum");
            return repoPaths;
        } catch (Exception ice) {
            throw new RuntimeException(ice);
        }
    }


    @Override
    public List<RepoPath> artifactsCreatedOrModifiedInRange(@Nullable Calendar from, @Nullable Calendar to, String... repositories) {
        // Matches on both the created and the last-modified date fields, with either bound
        // nullable, and keeps the service's result order.
        ItemSearchResults<ArtifactSearchResult> results =
                searchService.searchArtifactsInRange(from, to,
                        toRepoList(repositories), RestDateFieldName.CREATED, RestDateFieldName.LAST_MODIFIED);

        List<RepoPath> repoPaths = new ArrayList<>(results.getResults().size());
        repoPaths.addAll(results.getResults().stream().map(result -> result.getItemInfo().getRepoPath()).collect(Collectors.toList()));
        return repoPaths;
    }

    /**
     * A null since becomes the current time before the call, while createdBefore stays nullable.
     * The repositories array is passed as is, without going through toRepoList.
     */
    public List<RepoPath> artifactsNotDownloadedSince(@Nullable Calendar since, @Nullable Calendar createdBefore, String... repositories) {
        if (since == null) {
            since = Calendar.getInstance();
        }
        return searchService.streamArtifactsRepoPathNotDownloadedSince(since, createdBefore, repositories).collect(Collectors.toList());
    }

    @Override
    public Set<BuildRun> buildsByArtifactSha1(String sha1) {
        return searchService.findBuildsByArtifactChecksum(sha1, null, null);
    }

    @Override
    public Set<BuildRun> buildsByDependencySha1(String sha1) {
        return searchService.findBuildsByDependencyChecksum(sha1, null, null);
    }

    @Override
    public void aql(String aqlQuery, AqlResultHandler handler) {
        // Validation runs before the query executes. The handler must finish with the result
        // before returning, because both wrappers are closed in finally, even when the handler
        // throws.
        assertValidAqlRequest(aqlQuery);

        AqlLazyResult<AqlRowResult> result = aqlService.executeQueryLazy(aqlQuery);
        // Both start as null so the finally block closes only what was created; closeQuietly
        // accepts null and swallows close errors.
        AqlJsonStreamer restResult = null;
        AqlResult aqlResult = null;
        try {
            restResult = new AqlJsonStreamer(result, true);
            aqlResult = new AqlResultImpl(restResult);
            handler.handle(aqlResult);
        } finally {
            IOUtils.closeQuietly(restResult);
            IOUtils.closeQuietly(aqlResult);
        }
    }

    /**
     * The anonymity check comes first, so an anonymous caller gets AuthorizationException even for
     * a blank query. After that, a null, empty or whitespace-only query gets
     * IllegalArgumentException.
     */
    private void assertValidAqlRequest(String aqlQuery) {
        if (authService.isAnonymous()) {
            throw new AuthorizationException("Only non-anonymous users are allowed to access AQL queries");
        }

        if (StringUtils.isBlank(aqlQuery)) {
            throw new IllegalArgumentException("aqlQuery cannot not be null or empty");
        }
    }

    /**
     * Appends each result's repository path to the caller's collection in iteration order; callers
     * presize and return their own list.
     */
    private <T extends ItemSearchResult> void populateRepoPaths(Iterable<T> results,
            Collection<RepoPath> repoPaths) {
        for (T result : results) {
            RepoPath repoPath = result.getItemInfo().getRepoPath();
            repoPaths.add(repoPath);
        }
    }

    /**
     * A null array, which varargs give only when a caller passes null explicitly, becomes an empty
     * list. Otherwise the result is a fixed-size list view backed by the array.
     */
    private List<String> toRepoList(String[] repositories) {
        return repositories != null ? Arrays.asList(repositories) : Collections.<String>emptyList();
    }

}
