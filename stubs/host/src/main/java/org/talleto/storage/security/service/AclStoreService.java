// Stand-in for the server core: the stored permission targets (ACLs), cached by each node.
package org.talleto.storage.security.service;

public interface AclStoreService {

    /**
     * Drops the cached ACLs; answers the version of the ACLs now in force.
     */
    String invalidateAclCache();
}
