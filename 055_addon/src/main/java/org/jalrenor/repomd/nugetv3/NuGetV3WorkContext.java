package org.jalrenor.repomd.nugetv3;

import java.util.List;
import java.util.Map;

import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nuget.NuGetWorkContext;

/**
 * The NuGet work context with the repository's v3 URL and its indexed packages' metadata.
 */
public interface NuGetV3WorkContext extends NuGetWorkContext {

    /**
     * The v3 URL of the repository (no trailing slash).
     */
    String getV3Url();

    /**
     * The metadata of the repository's packages that match the filters (nuget.id, nuget.version, id, title, tags,
     * author, description, summary); SemVer 2.0 versions only for a SemVer 2.0 endpoint.
     */
    List<Properties> getProperties(Map<String, String> filters, boolean isSemVer2Endpoint);
}
