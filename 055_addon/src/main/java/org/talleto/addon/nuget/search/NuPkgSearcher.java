package org.talleto.addon.nuget.search;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetProperties;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.fs.ItemInfo;
import org.talleto.md.PropertiesInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.sapi.search.VfsBoolType;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;

/**
 * Provides specific NuPkg search requirement used, for Nuget search and update features
 */
public class NuPkgSearcher {
    private VfsQueryService vfsQueryService;
    private RepositoryService repositoryService;
    private PropertiesService propertiesService;
    private SearchService searchService;

    /**
     * Services are resolved from the application context at construction, so an instance cannot be
     * created before that context exists.
     */
    public NuPkgSearcher() {
        InternalArtifactoryContext internalArtifactoryContext = InternalContextHelper.get();
        vfsQueryService = internalArtifactoryContext.beanForType(VfsQueryService.class);
        repositoryService = internalArtifactoryContext.getRepositoryService();
        propertiesService = internalArtifactoryContext.beanForType(PropertiesService.class);
        searchService = internalArtifactoryContext.beanForType(SearchService.class);
    }

    /**
     * Search for packages in a specific repository and return a list of the found packages.
     *
     * @param repoKey The repository to search in.
     * @return A list of results for found packages.
     */
    public List<NuPkgSearchResult> searchPackages(String repoKey) {
        // Throws IllegalArgumentException for a blank key, so a search across all repositories is
        // never run.
        VfsQuery repoQuery = getQueryObject(repoKey);
        // make the query match only NuGet nodes
        repoQuery.prop(NuGetProperties.Id.nodePropertyName()).comp(VfsComparatorType.ANY).nextBool(VfsBoolType.OR);
        return executeSearch(repoQuery);
    }

    /**
     * Find a specific nupkg package by id and version in the given repo.
     * Returns the first occurrence found.
     *
     * @param repoKey         - The specific repo to search in.
     * @param packageId       - The id of the package in the nupkg manifest
     * @param packageVersion  - The version of the package in the nupkg manifest
     * @return RepoPath of the given nupkg manifest id and version if found, otherwise null
     */
    @Nullable
    public RepoPath findPackageInLocalOrCache(@Nonnull String repoKey, @Nonnull String packageId, @Nonnull String packageVersion) {
        //try first direct with the default name format
        RepoPath defaultRepoPath = RepoPathFactory.create(repoKey, packageId + "." + packageVersion + ".nupkg");
        // Tries the conventional file name first, before a property search. For example, id "Foo"
        // and version "1.0.0" give "Foo.1.0.0.nupkg".
        if (repositoryService.exists(defaultRepoPath)) {
            return defaultRepoPath;
        }

        // if not we will try with search properties as the file name could be different
        PropertySearchControls searchControls = new PropertySearchControls();
        // Results are not capped, yet only the first is used. If one repository holds duplicates
        // of an id and version, the search order decides which path is returned.
        searchControls.setLimitSearchResults(false);
        searchControls.addRepoToSearch(repoKey);
        searchControls.put(NuGetProperties.Id.nodePropertyName(), packageId, false);
        searchControls.put(NuGetProperties.Version.nodePropertyName(), packageVersion, false);
        ItemSearchResults<PropertySearchResult> itemSearchResults = searchService.searchProperty(searchControls);
        List<PropertySearchResult> resultList = itemSearchResults.getResults();
        // A null or empty result list means no match, and the method returns null.
        if (resultList != null && resultList.size() > 0) {
            PropertySearchResult propertySearchResult = resultList.get(0);
            ItemInfo itemInfo = propertySearchResult.getItemInfo();
            return itemInfo.getRepoPath();
        }
        return null;
    }


    /**
     * Creates a file query restricted to a single repository.
     *
     * @param repoKey The repository to search in.
     * @return Query object
     */
    private VfsQuery getQueryObject(String repoKey) {
        // Blank covers null, empty and whitespace-only keys.
        if (StringUtils.isBlank(repoKey)) {
            throw new IllegalArgumentException("NuPkg search must be performed on a specific repository.");
        }
        // Restricts the query to files in the one repository, so folders never appear in results.
        return vfsQueryService.createQuery().
                setSingleRepoKey(repoKey).
                expectedResult(VfsQueryResultType.FILE);
    }

    private List<NuPkgSearchResult> executeSearch(VfsQuery repoQuery) {
        // Integer.MAX_VALUE removes the row limit, so every matching file is loaded into one list.
        VfsQueryResult queryResult = repoQuery.execute(Integer.MAX_VALUE);
        Iterable<VfsQueryRow> resultNodes = queryResult.getAllRows();
        List<NuPkgSearchResult> results = Lists.newArrayList();
        for (VfsQueryRow row : resultNodes) {
            ItemInfo item = row.getItem();
            RepoPath resultRepoPath = item.getRepoPath();
            PropertiesInfo properties = propertiesService.getProperties(resultRepoPath);
            // Files with no properties are left out of the results.
            if (properties.isEmpty()) {
                continue;
            }
            results.add(new NuPkgSearchResult(resultRepoPath, properties));
        }
        return results;
    }
}
