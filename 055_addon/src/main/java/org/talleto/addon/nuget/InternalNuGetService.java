/*
 * Declares the NuGet service operations the addon delegates to. These cover listing local
 * packages, querying remote feeds for entries and counts, and keeping a per-repository package
 * cache whose entries are added, removed or rebuilt.
 */
package org.talleto.addon.nuget;

import java.util.List;
import java.util.Map;

import org.talleto.addon.nuget.spec.NuSpecPackage;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;

public interface InternalNuGetService {
    List<PackageEntityV2> assembleLocalPackages(String repoKey, NuGetPackagesFilterBase filterBase);

    /**
     * The returned Properties is the search feed type, not the org.talleto.md.Properties taken by
     * addNuPkgToRepoCache.
     */
    List<Properties> getMetadata(String repoKey, Map<String, String> properties, boolean fromCache);

    Feed getRemoteFeed(HttpRepo remoteRepo, String path, NuGetSearchParameters searchParameters, String query);

    long getRemoteCount(HttpRepo remoteRepo, String query, NuGetSearchParameters searchParameters);

    Entry getRemotePackageEntry(HttpRepo remoteRepo, NuGetSearchParameters searchParameters, String query,
            String version);

    /**
     * NuGetAddonImpl calls this with false after a repository initialises and with true after each
     * repository's reindex pass.
     */
    void populateCacheIfNeeded(String repoKey, boolean forceCacheUpdate);

    String getPackagePath(String packageId, String version, String repoKey, boolean local);

    void addNuPkgToRepoCache(RepoPath repoPath, org.talleto.md.Properties properties);

    void removeNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion);

    /**
     * The .nuspec of the package file, or null when the file can't be read as a package.
     */
    NuSpecPackage getNuPkgSpec(RepoPath nuPkgRepoPath);
}
