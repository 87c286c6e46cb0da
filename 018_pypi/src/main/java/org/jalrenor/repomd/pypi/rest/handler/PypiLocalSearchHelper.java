/*
 * Answers a PyPI XML search against a local repository. The request body is parsed, and its name
 * and summary terms become wildcard attribute queries, run with AND or OR semantics. Each matching
 * artifact's pypi.name, pypi.version and pypi.summary attributes become a result with an ordering
 * number. Results either cover every hit or keep one entry per package name with the highest
 * version, and are serialized as XML.
 */
package org.jalrenor.repomd.pypi.rest.handler;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiNaming;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchRequest;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResponse;
import org.jalrenor.repomd.pypi.rest.search.PypiSearchResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiLocalSearchHelper {
    private static final Logger log = LoggerFactory.getLogger(PypiLocalSearchHelper.class);

    /**
     * Returns the XML as a string in a 200 response.
     */
    public Response search(Repo repo, InputStream inputStream, boolean isPreferLatestVersionsInResults) {
        List<PypiSearchResult> searchResults =
                getSearchResults(repo, inputStream, isPreferLatestVersionsInResults);
        Writer respWriter = new PypiSearchResponse(searchResults).asXml();
        return Response.ok(respWriter.toString())
                .build();
    }

    public List<PypiSearchResult> getSearchResults(Repo repo, InputStream inputStream,
                                                   boolean isPreferLatestVersionsInResults) {
        log.info("Start searching in local repository : {}", repo.getId());
        long startTime = System.currentTimeMillis();
        // The request is parsed from the raw body stream, so that stream is consumed here.
        PypiSearchRequest searchRequest = PypiSearchRequest.fromStream(inputStream);
        Iterable<Artifact> artifactsIterable;
        List<Artifact> artifacts = Lists.newArrayList();
        Map<String, String> searchParams = searchRequest.getSearchParams();
        Map<String, String> modifiedSearchParams = transformSearchParams(searchParams);
        // With the OR operator, findArtifactsByAnyProperty is used; any other operator falls to
        // findArtifacts. Either way the hits are copied into a list.
        if (searchRequest.getOperatorType().equals(PypiSearchRequest.OperatorType.OR)) {
            artifactsIterable = repo.findArtifactsByAnyProperty(modifiedSearchParams);
            Iterables.addAll(artifacts, artifactsIterable);
        } else {
            artifactsIterable = repo.findArtifacts(modifiedSearchParams);
            Iterables.addAll(artifacts, artifactsIterable);
        }

        List<PypiSearchResult> searchResults = artifactsToSearchResults(repo, artifacts, isPreferLatestVersionsInResults);
        log.info("The searching in the local repository {} was finished, took : {} ms", repo.getId(),
                System.currentTimeMillis() - startTime);
        return searchResults;
    }

    private List<PypiSearchResult> artifactsToSearchResults(Repo repo, List<Artifact> artifacts,
                                                            boolean isPreferLatestVersionsInResults) {
        if (isPreferLatestVersionsInResults) {
            return collectSearchResultByLatestVersion(repo, artifacts);
        }
        return collectAllSearchResults(repo, artifacts);
    }

    private List<PypiSearchResult> collectAllSearchResults(Repo repo, List<Artifact> artifacts) {
        // Ordering advances only for kept results, so skipped artifacts leave no gaps. For hits A,
        // B (no version) and C, A gets 0.0 and C gets 1.0.
        double ordering = 0;
        log.info("The pypi local repository {} is starting collecting all the search results.", repo.getId());
        List<PypiSearchResult> searchResults = Lists.newLinkedList();
        for (Artifact artifact : artifacts) {
            PypiSearchResult pypiSearchResult = getSearchResultObject(repo, artifact, ordering);
            if (pypiSearchResult != null) {
                searchResults.add(pypiSearchResult);
                ordering += 1.0;
            }
        }
        log.info("The pypi local repository {} finished collecting all the search results.", repo.getId());
        return searchResults;
    }

    /**
     * Keeps one result per exact pypi.name string, so names differing only in case stay separate.
     * A replaced entry keeps the ordering of the name's first hit. Hits foo 1.0, bar 2.0 and foo
     * 1.2 yield foo 1.2 at 0.0 and bar 2.0 at 1.0. The list comes from HashMap values, so its
     * order is arbitrary, and the ordering field carries the rank.
     */
    private List<PypiSearchResult> collectSearchResultByLatestVersion(Repo repo, List<Artifact> artifacts) {
        double ordering = 0;
        log.info("The pypi local repository {} is starting collecting search results by latest versions.", repo.getId());
        Map<String, PypiSearchResult> searchResultsMap = new HashMap<>();
        Map<String, Double> orderingByName = new HashMap<>();
        for (Artifact artifact : artifacts) {
            PypiSearchResult pypiSearchResult = getSearchResultObject(repo, artifact, ordering);
            if (pypiSearchResult != null) {
                String name = pypiSearchResult.getName();
                String version = pypiSearchResult.getVersion();
                if (searchResultsMap.containsKey(pypiSearchResult.getName())) {
                    // We want to leave the latest version between the current one and the stored one
                    if (compareVersions(searchResultsMap.get(name).getVersion(), version) < 0) {
                        // The winning artifact's result is rebuilt with the stored ordering, which
                        // reads its attributes a second time.
                        searchResultsMap.replace(name, getSearchResultObject(repo, artifact, orderingByName.get(name)));
                    }
                } else {
                    searchResultsMap.put(name, pypiSearchResult);
                    orderingByName.put(name, ordering);
                    // Ordering only advances for newly added package names
                    ordering += 1.0;
                }
            }
        }
        log.info("The pypi local repository {} finished collecting search results by latest versions", repo.getId());
        return searchResultsMap.values().stream().collect(Collectors.toList());
    }

    // Helper method for the collectAllSearchResults and collectSearchResultByLatestVersion methods.
    @Nullable
    private PypiSearchResult getSearchResultObject(Repo repo, Artifact artifact, double ordering){
        Set<String> artifactAttributeNames = Sets.newHashSetWithExpectedSize(3);
        artifactAttributeNames.add("pypi.name");
        artifactAttributeNames.add("pypi.version");
        artifactAttributeNames.add("pypi.summary");
        // Each call queries the repository once for this artifact's three attributes.
        Map<String, String> artifactAttributes =
                repo.getAttributesByKeys(artifact.getPath(), artifactAttributeNames);
        String artifactName = artifactAttributes.get("pypi.name");
        String artifactVersion = artifactAttributes.get("pypi.version");
        String artifactSummary = artifactAttributes.get("pypi.summary");

        // Without a name or version, a result cannot be grouped or compared, so the artifact is
        // logged and dropped. A missing summary becomes "UNKNOWN" instead.
        if (artifactName == null || artifactVersion == null) {
            log.warn("The repository {} got search result with null value in the name or version, artifact path: {}",
                    repo.getId(), artifact.getPath());
            return null;
        }
        return new PypiSearchResult(artifactName, artifactVersion, artifactSummary != null ? artifactSummary : "UNKNOWN", ordering);
    }

    /**
     * Both strings are parsed as semantic versions, with build metadata included in the
     * comparison. If either fails to parse, the strings are compared lexicographically, so "1.10"
     * sorts before "1.9".
     */
    private int compareVersions(String firstVersion, String secondVersion){
        try {
            return Version.valueOf(firstVersion).compareWithBuildsTo(Version.valueOf(secondVersion));
        } catch (Exception e) {
            return firstVersion.compareTo(secondVersion);
        }
    }

    /**
     * A name term becomes "*" plus the normalized name plus "*", which matches the
     * pypi.normalized.name attribute set at upload. A summary term is wrapped in "*" unchanged.
     * Any other key is logged and dropped.
     */
    private Map<String, String> transformSearchParams(Map<String, String> searchParams) {
        Map<String, String> modifiedSearchParams = Maps.newHashMap();
        for (Map.Entry<String, String> param : searchParams.entrySet()) {
            if ("name".equals(param.getKey())) {
                modifiedSearchParams.put("pypi.normalized.name", "*" + PypiNaming.normalizeName(param.getValue()) + "*");
            } else if ("summary".equals(param.getKey())) {
                modifiedSearchParams.put("pypi.summary", "*" + param.getValue() + "*");
            } else {
                log.warn("Unsupported search parameter {}", param.getKey());
            }
        }
        return modifiedSearchParams;
    }
}
