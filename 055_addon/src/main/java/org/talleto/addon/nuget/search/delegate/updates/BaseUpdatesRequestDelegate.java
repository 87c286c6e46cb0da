/*
 * Answers the NuGet GetUpdates query. For a local repository it reads the pipe-separated package
 * ids and versions from the request, pairs them into an id-to-version map, and searches the
 * repository for those ids. It keeps only the packages whose version is strictly newer than the
 * version requested for that id, and serves them through an in-memory OData producer. For a remote
 * repository, one that is offline and stores artifacts locally is answered from its local cache
 * repository. Any other remote repository is answered by the remote update search and count.
 */
package org.talleto.addon.nuget.search.delegate.updates;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.talleto.addon.nuget.filter.NuGetPackagesFilter;
import org.talleto.addon.nuget.odata.NuGetInMemoryProducer;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.NuGetSearchParameters;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.codehaus.mojo.versions.ordering.VersionComparator;
import org.codehaus.mojo.versions.ordering.VersionComparators;
import org.core4j.Func;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for GetUpdates delegate, this class contains the actual
 * logic of the GetUpdates Action of the NuGet V2 protocol.
 *
 */
public abstract class BaseUpdatesRequestDelegate extends BaseRequestDelegate {

    private static final Logger log = LoggerFactory.getLogger(BaseUpdatesRequestDelegate.class);

    /**
     * Passes a package only when the "numeric" version comparator ranks its version above the
     * version mapped to its id. For example, with a mapped version of "1.2.0", a package at
     * "1.3.0" passes and one at "1.2.0" does not, because equal versions compare to 0.
     */
    private static class NewerThanStandardPredicate implements Predicate<PackageEntityV2> {
        private VersionComparator comparator = VersionComparators.getVersionComparator("numeric");

        private Map<String, String> packageVersionStandards;

        public NewerThanStandardPredicate(Map<String, String> packageVersionStandards) {
            this.packageVersionStandards = packageVersionStandards;
        }

        @Override
        public boolean apply(PackageEntityV2 input) {
            // The lookup uses the package id exactly as it is returned, so it must match the id
            // key taken from the request, case included.
            String searchedVersion = packageVersionStandards.get(input.getId());
            if (comparator.compare(input.getVersion(), searchedVersion) > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    protected BaseUpdatesRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    /**
     * Searches the local repository for package versions newer than the ones given in the parameters,
     * drops all other packages and exposes the result through an in-memory producer.
     *
     * @return producer serving the matching {@link PackageEntityV2} packages
     */
    @Override
    protected ODataProducer getLocalProducer(final LocalRepo localRepo, NuGetPackagesFilter filter) {
        final NuGetSearchParameters searchParameters = context.getNuGetSearchParameters();
        String packageIds = searchParameters.getPackageIds();
        String versions = searchParameters.getVersions();

        // The map is empty when the id and version counts differ, and then the search receives an
        // empty id set.
        Map<String, String> packageVersionStandards = createPackageVersionStandardMap(packageIds, versions);
        String repoKey = localRepo.getKey();
        log.debug("Collecting NuPkgs for GetUpdates operation from repository '{}'", repoKey);

        // The search applies only the id set and the all-versions and prerelease flags; the
        // comparison against the requested versions happens afterwards.
        List<PackageEntityV2> latestPackages = nuGetService.searchForLocalPackages(repoKey,
                packageVersionStandards.keySet(), searchParameters.isIncludeAllVersions(),
                searchParameters.isIncludePreRelease());

        List<PackageEntityV2> newerLatestPackages = filterPackagesNewerThanStandard(packageVersionStandards,
                latestPackages);

        // The supplier returns the same filtered list on every call, and the set is keyed by Id
        // plus Version, so each version of a package is a separate entity.
        InMemoryProducer producer = new NuGetInMemoryProducer("NuGetGallery");
        final List<PackageEntityV2> packages = newerLatestPackages;
        producer.register(PackageEntityV2.class, "Packages", "V2FeedPackage", new Func<Iterable<PackageEntityV2>>() {
            @Override
            public Iterable<PackageEntityV2> apply() {
                return packages;
            }
        }, "Id", "Version");
        return producer;
    }

    @Override
    protected Feed getCacheOrRemoteFeed(HttpRepo remoteRepo, String title, boolean fromVirtual) {
        // The cache is used only when both conditions hold; otherwise the remote search runs, with
        // a warning when artifacts are not stored locally.
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalFeed(remoteRepo.getLocalCacheRepo(), title, fromVirtual);
        } else {
            if (!remoteRepo.isStoreArtifactsLocally()) {
                log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
            }
            return nuGetService.searchForRemotePackageUpdates(remoteRepo, context.getNuGetSearchParameters(),
                    context.getRequestBaseUrl(), fromVirtual);
        }
    }

    @Override
    protected long getCacheOrRemoteCount(HttpRepo remoteRepo) {
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalCount(remoteRepo.getLocalCacheRepo());
        } else {
            if (!remoteRepo.isStoreArtifactsLocally()) {
                log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
            }
            return nuGetService.getRemotePackagesUpdateCount(remoteRepo, context.getNuGetSearchParameters());
        }
    }

    /**
     * Splits on a literal '|', which split() requires to be escaped because it takes a regex. For
     * example, "A|B" with "1.0|2.0" gives {A=1.0, B=2.0}, while "A|B" with "1.0" gives an empty
     * map. A repeated id keeps the version that comes last.
     */
    private Map<String, String> createPackageVersionStandardMap(String packageIds, String versions) {
        String[] splitPackageIds = packageIds.split("\\|");
        String[] splitVersions = versions.split("\\|");

        Map<String, String> packageVersionStandards = Maps.newHashMap();
        if (splitPackageIds.length != splitVersions.length || splitPackageIds.length == 0) {
            return packageVersionStandards;
        }
        for (int i = 0; i < splitPackageIds.length; i++) {
            packageVersionStandards.put(splitPackageIds[i], splitVersions[i]);
        }
        return packageVersionStandards;
    }

    private List<PackageEntityV2> filterPackagesNewerThanStandard(Map<String, String> packageVersionStandards,
            List<PackageEntityV2> latestPackages) {
        // Iterables.filter is lazy, so the result is copied into a list so the predicate runs once
        // and the producer gets a fixed list.
        Iterable<PackageEntityV2> filteredPackages = Iterables.
                filter(latestPackages, new NewerThanStandardPredicate(packageVersionStandards));
        return Lists.newArrayList(filteredPackages);
    }


}
