// Stand-in for the server core: an access control list whose fields can be set.
package org.talleto.security;

import java.util.Set;

public interface MutableAcl<T extends PermissionTarget> extends Acl<T> {

    void setPermissionTarget(T permissionTarget);

    void setAces(Set<AceInfo> aces);

    void setUpdatedBy(String updatedBy);
}
