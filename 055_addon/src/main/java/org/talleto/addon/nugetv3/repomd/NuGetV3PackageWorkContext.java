/*
 * Supplies the V3 feed location and package metadata for one repository path within one HTTP
 * request. The constructor takes the path and request, and the inherited fields hold them for
 * later calls. The NuGet service is fetched from the Spring context when the object is built, and
 * metadata queries go through it.
 */
package org.talleto.addon.nugetv3.repomd;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.repomd.NuGetPackageWorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;

/**
 * NuGet V3 work context implementation usage of Artifactory services
 */
public class NuGetV3PackageWorkContext extends NuGetPackageWorkContext implements NuGetV3WorkContext {
    private InternalNuGetService nuGetService;

    public NuGetV3PackageWorkContext(RepoPath repoPath, HttpServletRequest request) {
        super(repoPath, request);
        // The service is looked up once per instance, so every getProperties call reuses it.
        this.nuGetService = InternalContextHelper.get().beanForType(InternalNuGetService.class);
    }

    @Override
    public String getV3Url() {
        // The servlet context URL gets a trailing slash, then "api/nuget/v3/" and the repository
        // key. For a context URL ending in "/ctx" and key "repo1", the result ends in
        // "/ctx/api/nuget/v3/repo1".
        if(request != null){
            return new StringBuilder().append(PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request)))
                    .append("api/")
                    .append("nuget/v3")
                    .append("/")
                    .append(repoPath.getRepoKey()).toString();
        }
        // With no request there is no base URL to build from, so callers get an empty string
        // instead of null.
        return "";
    }

    /**
     * The repository id comes from the inherited getRepo(). The filters and the SemVer 2 flag are
     * passed to the service as given.
     */
    public List<Properties> getProperties(Map<String, String> filters, boolean isSemVer2Endpoint) {
        return nuGetService.getMetadata(getRepo().getId(), filters, isSemVer2Endpoint);
    }
}
