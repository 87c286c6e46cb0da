// Stand-in for the server core: a pull replication of the central configuration (a remote repository into its cache).
package org.talleto.descriptor.replication;

public class RemoteReplicationDescriptor extends ReplicationBaseDescriptor {
}
