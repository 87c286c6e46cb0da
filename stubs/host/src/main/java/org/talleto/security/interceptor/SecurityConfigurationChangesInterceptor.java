// Stand-in for the server core: what the add-ons do when users, groups or permissions change.
package org.talleto.security.interceptor;

import java.util.List;

import org.talleto.security.Acl;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;

public interface SecurityConfigurationChangesInterceptor {

    void onUserDelete(String user);

    void onGroupDelete(String group);

    void onRemoveUsersFromGroup(String groupName, List<String> usernames);

    void onPermissionsUpdate(MutableAcl<? extends PermissionTarget> updated);

    void onPermissionsDelete(Acl<? extends PermissionTarget> deleted);
}
