// Stand-in for the server core: an access control list, a permission target with its entries.
package org.talleto.security;

import java.util.Set;

public interface Acl<T extends PermissionTarget> {

    T getPermissionTarget();

    Set<AceInfo> getAces();

    String getUpdatedBy();
}
