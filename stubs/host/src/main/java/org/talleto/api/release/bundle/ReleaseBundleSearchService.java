// Stand-in for the server core: lists of the stored release bundles and their versions (those the user may read).
package org.talleto.api.release.bundle;

import org.talleto.api.rest.distribution.bundle.models.BundleVersionsResponse;
import org.talleto.api.rest.distribution.bundle.models.BundlesResponse;
import org.talleto.bundle.BundleType;

public interface ReleaseBundleSearchService {

    /**
     * Every bundle of the type (all types for null) by name, each name's versions newest first.
     */
    BundlesResponse getBundles(BundleType bundleType);

    /**
     * The newest complete version of each bundle that the filter lets in.
     */
    BundlesResponse getFilteredBundles(ReleaseBundleSearchFilter filter);

    /**
     * The versions, newest first, of the bundles that the filter lets in.
     */
    BundleVersionsResponse getFilterBundleVersions(ReleaseBundleSearchFilter filter);

    BundleVersionsResponse getBundleVersions(String bundleName, BundleType bundleType);
}
