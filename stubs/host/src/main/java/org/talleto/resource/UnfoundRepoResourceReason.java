// Stand-in for the server core: why a resource was not found.
package org.talleto.resource;

public interface UnfoundRepoResourceReason {

    String getDetail();

    int getStatusCode();
}
