// Stand-in for the maker's binary-store library: the licence check a provider asks before it works.
package org.jalrenor.storage.binstore.providers.base;

public interface BinaryProviderProtector {

    /**
     * Throws when the licence does not allow the provider.
     */
    void assertPermitted(String errorMessage);
}
