// Stand-in for the server core: which release bundles a search lists: a name (with "*" wildcards; any when blank), the
// bundle type (any when null), and at most how many (all when 0).
package org.talleto.api.release.bundle;

import lombok.Data;
import org.talleto.bundle.BundleType;

@Data
public class ReleaseBundleSearchFilter {
    private String name;
    private BundleType bundleType;
    private int limit;
}
