package org.jalrenor.repomd.nuget;

import java.util.concurrent.ExecutorService;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.odata4j.producer.ODataProducer;

/**
 * What the NuGet handlers work with besides the repository: its feed URL, its packages as an OData producer and
 * the access rules of the server.
 */
public interface NuGetWorkContext extends WorkContext {

    /**
     * The v2 feed URL of the repository (no trailing slash).
     */
    String getBaseUrl();

    /**
     * The repository's packages that pass the filter, as the "Packages" entity set.
     */
    ODataProducer getODataProducer(NuGetPackagesFilterBase packagesFilter);

    /**
     * The path of the package file of the id and version in the repository, or null.
     */
    String getPackagePath(String id, String version);

    boolean shouldForceAuthorization();

    boolean repoAllowsAnonymousRootGet();

    boolean shouldDisableSemVer2FilterForLocal();

    boolean shouldIgnoreIsLatestVersionFilter();

    ExecutorService getExecutorService();
}
