// Stand-in for the maker's binary-store library: a node of the cluster as the cluster-aware providers see it.
package org.jalrenor.storage.binstore.ifc;

public interface ClusterNode {

    String getNodeId();

    String getUrl();

    String getVersion();

    long getRevision();
}
