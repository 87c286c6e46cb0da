// Stand-in for the maker's access library: the access client with the service's own (admin) rights.
package org.jalrenor.access.client;

public interface AccessAdminClient extends AccessClient {
}
