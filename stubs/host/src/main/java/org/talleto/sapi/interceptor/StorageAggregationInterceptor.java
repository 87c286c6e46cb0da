// Stand-in for the server core: marks a storage interceptor that takes the events of a whole operation (a move or
// copy of a folder, an import) as the items it touched.
package org.talleto.sapi.interceptor;

public interface StorageAggregationInterceptor {
}
