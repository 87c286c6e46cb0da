// Stand-in for the server core: marks a storage interceptor that the core calls once for a batch of items.
package org.talleto.sapi.interceptor;

public interface StorageAggregationInterceptor {
}
