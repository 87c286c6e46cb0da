// Stand-in for the maker's binary-store library: gathers something (names, space) from each provider of a chain it is shown.
package org.jalrenor.storage.binstore.providers.base;

public interface BinaryProviderCollector<T> {

    void collect(BinaryProviderBase binaryProviderBase);
}
