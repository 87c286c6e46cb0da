// Stand-in for the server core: the bundle name and version of a transaction path (_intransit/<name>/<version>).
package org.talleto.api.rest.distribution.bundle.utils;

public class BundleNameVersionResolver {

    private final String bundleName;
    private final String bundleVersion;

    /**
     * @throws IllegalArgumentException when the path is not _intransit/<name>/<version>
     */
    public BundleNameVersionResolver(String transactionPath) {
        String[] parts = transactionPath == null ? new String[0] : transactionPath.split("/");
        if (parts.length != 3 || !"_intransit".equals(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Invalid transaction path " + transactionPath);
        }
        bundleName = parts[1];
        bundleVersion = parts[2];
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }
}
