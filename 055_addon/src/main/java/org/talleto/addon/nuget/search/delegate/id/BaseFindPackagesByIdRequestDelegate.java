/*
 * Serves FindPackagesById requests by overriding how the shared request delegate base reads local
 * and remote repositories for a single package id. A local repository is wrapped in an in-memory
 * OData producer. That producer's package list is filtered by the id taken from the request's
 * search parameters. A remote repository is read from its local cache repository when it is
 * offline and stores artifacts locally. In every other case the service runs a by-id search
 * against the remote.
 */
package org.talleto.addon.nuget.search.delegate.id;

import org.talleto.addon.nuget.filter.NuGetByIdFilter;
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
 * A base parent class for all FindPackagesById adjustments of {@link BaseRequestDelegate}
 *
 */
public abstract class BaseFindPackagesByIdRequestDelegate extends BaseRequestDelegate {
    private static final Logger log = LoggerFactory.getLogger(BaseFindPackagesByIdRequestDelegate.class);

    protected BaseFindPackagesByIdRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    @Override
    protected ODataProducer getLocalProducer(LocalRepo localRepo, NuGetPackagesFilter filter) {
        // The id and repository key are read once into final locals so that the anonymous supplier
        // below can capture them.
        final String packageId = context.getNuGetSearchParameters().getId();
        final String repoKey = localRepo.getKey();
        log.debug("Collecting NuPkgs for FindPackagesById operation from repository '{}'", repoKey);
        // register list of packages
        InMemoryProducer producer = new NuGetInMemoryProducer("NuGetGallery");
        // Registers the entity set "Packages" of type "V2FeedPackage" with a composite key of Id
        // plus Version, so two versions of one package are separate entities. The supplier is
        // invoked when the producer fetches entities, not at registration.
        producer.register(
                PackageEntityV2.class,
                "Packages",
                "V2FeedPackage",
                new Func<Iterable<PackageEntityV2>>() {
                    @Override
                    public Iterable<PackageEntityV2> apply() {
                        return nuGetService.searchForLocalPackages(
                                repoKey, new NuGetByIdFilter(packageId));
                    }
                },
                "Id",
                "Version"
        );
        return producer;
    }

    @Override
    protected Feed getCacheOrRemoteFeed(HttpRepo remoteRepo, String title, boolean fromVirtual) {
        // Only a remote that is offline and also keeps artifacts is answered from its local cache
        // repository. Every other combination falls through to the remote by-id search below.
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalFeed(remoteRepo.getLocalCacheRepo(), title, fromVirtual);
        } else if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository is offline and doesn't store artifacts locally, cannot use it's cache!");
        }

        return nuGetService.searchForRemotePackagesById(
                remoteRepo, context.getNuGetSearchParameters(), context.getRequestBaseUrl(), fromVirtual);
    }
}
