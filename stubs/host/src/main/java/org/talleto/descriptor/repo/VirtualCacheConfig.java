// Stand-in for the server core: how long a virtual repository keeps the metadata it computed.
package org.talleto.descriptor.repo;

public class VirtualCacheConfig {

    private long virtualRetrievalCachePeriodSecs = 600;

    public long getVirtualRetrievalCachePeriodSecs() {
        return virtualRetrievalCachePeriodSecs;
    }

    public void setVirtualRetrievalCachePeriodSecs(long virtualRetrievalCachePeriodSecs) {
        this.virtualRetrievalCachePeriodSecs = virtualRetrievalCachePeriodSecs;
    }
}
