// Stand-in for the server core: the configuration of a remote repository reached over HTTP.
package org.talleto.descriptor.repo;

public class HttpRepoDescriptor extends RemoteRepoDescriptor {
}
