/*
 * Serves Packages feed requests by supplying how the shared request delegate base lists and counts
 * packages in local and remote repositories. A local repository becomes an in-memory OData
 * producer. Its entities come from the service assembling that repository's packages under the
 * filter passed in by the caller. For a remote repository, both the feed and the count use its
 * local cache repository only when the remote is offline and stores artifacts locally. Otherwise
 * the service queries the remote itself.
 */
package org.talleto.addon.nuget.search.delegate.packages;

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
 * A base parent class for all Packages adjustments of {@link BaseRequestDelegate}
 *
 */
public abstract class BasePackagesRequestDelegate extends BaseRequestDelegate {
    private static final Logger log = LoggerFactory.getLogger(BasePackagesRequestDelegate.class);

    protected BasePackagesRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    /**
     * The parameters are final so the anonymous supplier can capture them. Unlike the by-id and
     * search delegates, this one hands the caller's filter straight to the service.
     */
    @Override
    protected ODataProducer getLocalProducer(final LocalRepo localRepo, final NuGetPackagesFilter filter) {
        final String repoKey = localRepo.getKey();
        log.debug("Collecting NuPkgs for Packages operation from repository '{}'", repoKey);

        // register the list of packages
        InMemoryProducer producer = new NuGetInMemoryProducer("NuGetGallery");
        // The entity set is keyed on Id and Version, so the same id with different versions yields
        // distinct entities. The supplier only runs when the producer reads entities.
        producer.register(
                PackageEntityV2.class,
                "Packages",
                "V2FeedPackage",
                new Func<Iterable<PackageEntityV2>>() {
                    @Override
                    public Iterable<PackageEntityV2> apply() {
                        return nuGetService.assembleLocalPackages(repoKey, filter);
                    }
                },
                "Id",
                "Version"
        );
        return producer;
    }

    @Override
    protected Feed getCacheOrRemoteFeed(HttpRepo remoteRepo, String title, boolean fromVirtual) {
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalFeed(remoteRepo.getLocalCacheRepo(), title, fromVirtual);
        } else if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
        }

        return nuGetService.assembleRemotePackages(
                remoteRepo, context.getNuGetSearchParameters(), context.getRequestBaseUrl(), fromVirtual);
    }

    /**
     * The count follows the same offline cache rule as the feed, so a feed and its count are taken
     * from the same source for a given repository state.
     */
    @Override
    protected long getCacheOrRemoteCount(HttpRepo remoteRepo) {
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalCount(remoteRepo.getLocalCacheRepo());
        } else if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
        }

        // The remote count needs only the repository and the search parameters, without the
        // request base URL or virtual flag that the feed uses.
        return nuGetService.getRemotePackagesCount(remoteRepo, context.getNuGetSearchParameters());
    }
}
