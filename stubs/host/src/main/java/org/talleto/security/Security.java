// Stand-in for the server core: the security service the user plugin scripts and the filtered templates call
// ("security").
package org.talleto.security;

import org.talleto.repo.RepoPath;
import org.talleto.security.groups.RealmAwareGroupsSettings;

public interface Security {

    boolean isAnonAccessEnabled();

    boolean canRead(RepoPath path);

    boolean canAnnotate(RepoPath path);

    boolean canDelete(RepoPath path);

    boolean canDeploy(RepoPath path);

    boolean canManage(RepoPath path);

    String currentUsername();

    String[] getCurrentUserGroupNames();

    String[] getCurrentUserGroupNames(RealmAwareGroupsSettings settings);

    boolean isAnonymous();

    boolean isAuthenticated();

    String getEncryptedPassword();

    @Deprecated
    String getEscapedEncryptedPassword();

    User currentUser();

    User findUser(String username);

    void populateUserProperties(User user);

    void updateUser(User user);

    /**
     * As {@link #currentUsername()}, under the name the filtered templates read.
     */
    default String getCurrentUsername() {
        return currentUsername();
    }

    default User getCurrentUser() {
        return currentUser();
    }
}
