// Stand-in for the maker's binary-store library: a provider that can rebalance what it holds (e.g. sharding's redundancy).
package org.jalrenor.storage.binstore.providers.base;

public interface BinaryProviderOptimizationSupport {

    void optimize();
}
