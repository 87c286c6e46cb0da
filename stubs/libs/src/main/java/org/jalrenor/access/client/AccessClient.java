// Stand-in for the maker's access-client library: the client of the Access server (binary-store skeleton; the binserver part fills in the members its callers use).
package org.jalrenor.access.client;

public interface AccessClient {
}
