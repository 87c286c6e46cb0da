/*
 * Serves Search requests by term, supplying the local and remote listing and counting used by the
 * shared request delegate base. A local repository is wrapped in an in-memory OData producer. Its
 * packages come from a service search on the request's search term and pre-release flag. For a
 * remote repository, both the feed and the count come from its local cache repository when the
 * remote is offline and stores artifacts locally. Otherwise they come from the service's remote
 * search.
 */
package org.talleto.addon.nuget.search.delegate.search;

import org.talleto.addon.nuget.filter.NuGetPackagesFilter;
import org.talleto.addon.nuget.odata.NuGetInMemoryProducer;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.core4j.Func;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base parent class for all Search adjustments of {@link BaseRequestDelegate}
 *
 */
public abstract class BaseSearchRequestDelegate extends BaseRequestDelegate {
    private static final Logger log = LoggerFactory.getLogger(BaseSearchRequestDelegate.class);

    protected BaseSearchRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    @Override
    protected ODataProducer getLocalProducer(LocalRepo localRepo, NuGetPackagesFilter filter) {
        // The term and key are copied into final locals for capture by the supplier. The
        // pre-release flag, by contrast, is read from the context each time the supplier runs.
        final String searchTerm = context.getNuGetSearchParameters().getSearchTerm();
        final String repoKey = localRepo.getKey();
        log.debug("Collecting NuPkgs for Search operation from repository '{}'", repoKey);
        // register list of packages
        InMemoryProducer producer = new NuGetInMemoryProducer("NuGetGallery");
        // Packages are exposed as entity set "Packages" of type "V2FeedPackage", keyed on Id plus
        // Version. The search runs lazily, when the producer asks the supplier for entities.
        producer.register(
                PackageEntityV2.class,
                "Packages",
                "V2FeedPackage",
                new Func<Iterable<PackageEntityV2>>() {
                    @Override
                    public Iterable<PackageEntityV2> apply() {
                        // Matching here depends only on the search term and whether pre-release
                        // versions are included.
                        return nuGetService.searchForLocalPackages(repoKey, searchTerm, context.getNuGetSearchParameters().isIncludePreRelease());
                    }
                },
                "Id",
                "Version"
        );
        return producer;
    }

    @Override
    protected Feed getCacheOrRemoteFeed(final HttpRepo remoteRepo, String title, final boolean fromVirtual) {
        // An offline remote that keeps artifacts is searched through its local cache repository
        // via the base class's local feed. All other cases run the remote search below.
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalFeed(remoteRepo.getLocalCacheRepo(), title, fromVirtual);
        } else if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
        }

        return nuGetService.searchForRemotePackages(
                remoteRepo, context.getNuGetSearchParameters(), context.getRequestBaseUrl(), fromVirtual);
    }

    @Override
    protected long getCacheOrRemoteCount(HttpRepo remoteRepo) {
        // Same offline cache rule as the feed, so the count reported for a search matches the
        // source the feed was drawn from.
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalCount(remoteRepo.getLocalCacheRepo());
        } else if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
        }

        return nuGetService.getRemotePackagesSearchCount(remoteRepo, context.getNuGetSearchParameters());
    }
}
