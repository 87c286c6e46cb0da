/*
 * Gives the NuGet handlers what they need for one repository: a task executor, the feed's base
 * URL, an OData producer over local packages, package path lookups, anonymous access decisions and
 * two search settings. Services are looked up from the application context on each call and not
 * cached. Every repository-specific answer is keyed by the repo key of the RepoPath passed to the
 * constructor. The servlet request is only used to build the base URL, so a context made without
 * one still works but reports an empty base URL.
 */
package org.talleto.addon.nuget.repomd;

import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.NuGetAuthUtil;
import org.talleto.addon.nuget.odata.NuGetInMemoryProducer;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.spring.InternalContextHelper;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.inmemory.InMemoryProducer;

/**
 * NuGetPackageWorkContext provides the NuGet specific work context used by the NuGet handlers to access the
 * repository's packages and settings.
 *
 */
public class NuGetPackageWorkContext extends PackageWorkContext implements NuGetWorkContext {

    /**
     * Stays null when the single-argument constructor is used, and getBaseUrl then returns an
     * empty string.
     */
    protected HttpServletRequest request;

    /**
     * Create a template NuGetPackageWorkContext
     *
     * @param repoPath the repo path object
     */
    public NuGetPackageWorkContext(RepoPath repoPath) {
        super(repoPath);
    }

    /**
     * Create a NuGetPackageWorkContext with the provided parameters
     *
     * @param repoPath the repo path object
     * @param request http servlet request object
     */
    public NuGetPackageWorkContext(RepoPath repoPath, HttpServletRequest request) {
        super(repoPath);
        this.request = request;
    }

    @Override
    public ExecutorService getExecutorService() {
        // The executor bean is fetched anew on every call, and each call returns a new
        // DummyExecutorService around it.
        CachedThreadPoolTaskExecutor taskExecutor = InternalContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class);
        return new DummyExecutorService(taskExecutor);
    }

    @Override
    public String getBaseUrl() {
        if (request != null) {
            return new StringBuilder().
                    append(PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request))).
                    append("api/").
                    append("nuget").
                    append("/").
                    append(repoPath.getRepoKey()).
                    toString();
        } else {
            return "";
        }
    }

    @Override
    public ODataProducer getODataProducer(NuGetPackagesFilterBase packagesFilter) {
        InternalNuGetService nuGetService = ContextHelper.get().beanForType(InternalNuGetService.class);
        InMemoryProducer inMemoryProducer = new NuGetInMemoryProducer("NuGetGallery");
        // The package list is passed as a lambda rather than a computed list, so assembly with the
        // captured filter runs whenever the producer invokes it. Entities are exposed as the
        // "Packages" set of type "V2FeedPackage" and keyed by Id and Version.
        inMemoryProducer.register(PackageEntityV2.class, "Packages", "V2FeedPackage",
                () -> nuGetService.assembleLocalPackages(repoPath.getRepoKey(), packagesFilter), "Id", "Version");
        return inMemoryProducer;
    }

    @Override
    public String getPackagePath(String id, String version) {
        InternalNuGetService nuGetService = ContextHelper.get().beanForType(InternalNuGetService.class);
        return nuGetService.getPackagePath(repoPath.getRepoKey(), id, version, false);
    }

    @Override
    public boolean shouldForceAuthorization() {
        AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
        // Only anonymous callers are forced to authenticate: an anonymous caller must log in when
        // anonymous access is disabled or the repo requires it. For example, an anonymous caller
        // with anonymous access enabled and no repo requirement gets false.
        return authorizationService.isAnonymous() && (!authorizationService.isAnonAccessEnabled() || NuGetAuthUtil.forceAuthIsNeededForRepo(repoPath.getRepoKey()));
    }

    @Override
    public boolean repoAllowsAnonymousRootGet() {
        return NuGetAuthUtil.repoAllowsAnonymousRootGet(repoPath.getRepoKey());
    }

    @Override
    public boolean shouldDisableSemVer2FilterForLocal() {
        // Read from the configured constant on each call, so a change to the setting applies to
        // the next request.
        return ConstantValues.nuGetDisableSemVer2SearchFilterForLocalRepos.getBoolean();
    }

    @Override
    public boolean shouldIgnoreIsLatestVersionFilter() {
        return ConstantValues.nuGetIgnoreIsLatestVersionFilter.getBoolean();
    }
}
