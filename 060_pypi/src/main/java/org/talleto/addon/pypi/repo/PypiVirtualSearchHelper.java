/*
 * Answers a PyPI XML search against a virtual repository and returns the combined results as a new
 * XML stream. It searches each resolved local repository first, then each resolved remote one. The
 * request body is read into a string once, so every repository gets its own fresh stream over it.
 * A remote that is offline or blacked out is not queried; if it stores artifacts locally, its
 * cache repository is searched instead. All partial results pass through mergeResults, which keeps
 * the first hit for each name and version, so earlier repositories win.
 */
package org.talleto.addon.pypi.repo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.pypi.repo.remote.PypiRemoteSearchHelper;
import org.talleto.addon.pypi.repomd.PypiArtifactoryService;
import org.talleto.addon.pypi.repomd.PypiPackageWorkContext;
import org.talleto.common.ConstantValues;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.util.StringInputStream;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.rest.handler.PypiLocalSearchHelper;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PypiVirtualSearchHelper {
    private static final Logger log = LoggerFactory.getLogger(PypiVirtualSearchHelper.class);
    /**
     * Set through the autowired setter at the end of the class and used only by
     * getRemoteSearchResults.
     */
    private PypiRemoteSearchHelper remoteSearchHelper;

    /**
     * Returns null only when an IOException escapes, such as failing to read the request. The
     * helpers already turn per-repository failures into empty lists, so one failing repository
     * does not abort the search. foundResults is shared by every merge, so duplicates are caught
     * across repositories and not just within one.
     */
    InputStream searchRemoteServer(VirtualRepo repo, InputStream xmlStream, String scope) {
        Set<String> foundResults = Sets.newHashSet();
        List<PypiSearchResult> searchResults = Lists.newArrayList();
        try {
            // The incoming stream can be read only once, so it is buffered as UTF-8 text and
            // wrapped again for each repository below.
            String request = IOUtils.toString(xmlStream, "UTF-8");
            // Read once per search and passed to every local search, so all repositories in this
            // call use the same setting.
            boolean isSearchPreferLatestVersions = ConstantValues.pypiPreferLatestVersionSearch.getBoolean();
            for (LocalRepo localRepo : repo.getResolvedLocalRepos()) {
                List<PypiSearchResult> fromLocal = getLocalSearchResults(new StringInputStream(request),
                        localRepo.getKey(), isSearchPreferLatestVersions);
                mergeResults(searchResults, fromLocal, foundResults);
            }
            for (RemoteRepo remoteRepo : repo.getResolvedRemoteRepos()) {
                // An unreachable remote is skipped; its cache is searched instead only when
                // artifacts are stored locally and a cache repository exists.
                if (!remoteRepo.isOffline() && !remoteRepo.isBlackedOut()) {
                    StringInputStream requestAsStream = new StringInputStream(request);
                    mergeResults(
                            searchResults, getRemoteSearchResults(requestAsStream, remoteRepo, scope), foundResults);
                } else if (remoteRepo.isStoreArtifactsLocally()) {
                    LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
                    if (localCacheRepo != null) {
                        List<PypiSearchResult> fromLocal = getLocalSearchResults(new StringInputStream(request),
                                localCacheRepo.getKey(), isSearchPreferLatestVersions);
                        mergeResults(searchResults, fromLocal, foundResults);
                    }
                }
            }
            // Results keep the order in which they were merged, as numbered by setOrdering in
            // mergeResults.
            PypiSearchResponse response = new PypiSearchResponse(searchResults);
            return new StringInputStream(response.asXml().toString());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each call creates a fresh PypiLocalSearchHelper over the Repo built by createPypiRepo. Any
     * exception, not only IOException, gives an empty list and a debug message, so a failing local
     * repository just adds nothing.
     */
    private List<PypiSearchResult> getLocalSearchResults(InputStream xmlStream, String repoKey,
                                                         boolean isSearchByLatest) {
        try {
            log.debug("Searching local repo '{}'", repoKey);
            return new PypiLocalSearchHelper().getSearchResults(createPypiRepo(repoKey), xmlStream, isSearchByLatest);
        } catch (Exception e) {
            log.debug("No local search results found for '{}'", repoKey);
            return Collections.emptyList();
        }
    }

    /**
     * Appends the results from 'from' that are not yet in foundResults and numbers them starting
     * at the current size of 'to'. Example: 'to' holds three results and 'from' holds a:1 (already
     * seen) and b:2 (new); only b:2 is appended, with ordering 3. setOrdering changes the result
     * objects that are passed in.
     */
    private void mergeResults(List<PypiSearchResult> to, List<PypiSearchResult> from, Set<String> foundResults) {
        int order = to.size();
        for (PypiSearchResult result : from) {
            if (!foundResults.contains(getIdentifier(result))) {
                foundResults.add(getIdentifier(result));
                result.setOrdering(order++);
                to.add(result);
            }
        }
    }

    /**
     * Two results count as duplicates only when name and version match as exact, case-sensitive
     * strings.
     */
    private String getIdentifier(PypiSearchResult result) {
        return result.getName() + ":" + result.getVersion();
    }

    /**
     * A null response or any exception gives an empty list. Failures are logged at warn, and the
     * stack trace only at debug.
     */
    private List<PypiSearchResult> getRemoteSearchResults(InputStream xmlStream, RemoteRepo remoteRepo, String scope) {
        try {
            log.debug("Searching remote repo '{}'", remoteRepo.getKey());
            PypiSearchResponse response = remoteSearchHelper.searchRemoteServer(remoteRepo.getKey(), xmlStream, scope);
            if (response != null) {
                return response.getResults();
            }
        } catch (Exception e) {
            log.warn("Could not parse results from remote '{}'", remoteRepo.getKey());
            log.debug("Could not parse results from remote '{}'", remoteRepo.getKey(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Builds the Repo that a local search needs: a work context rooted at the repository's top
     * path, wrapped in the service for repoKey.
     */
    private Repo createPypiRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        PypiPackageWorkContext pypiPackageWorkContext = new PypiPackageWorkContext(repoPath);
        return new PypiArtifactoryService(pypiPackageWorkContext, repoKey);
    }

    @Autowired
    public void setRemoteSearchHelper(PypiRemoteSearchHelper remoteSearchHelper) {
        this.remoteSearchHelper = remoteSearchHelper;
    }
}
