// Stand-in for the server core: the base of the work contexts the add-ons hand a package-format library for a
// repository; setSystem/unsetSystem run the library's storage work as the system user.
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.WorkContext;
import org.talleto.security.AuthenticationHolder;

public class ArtifactoryWorkContext implements WorkContext {

    private String previousUser;

    @Override
    public void setSystem() {
        previousUser = AuthenticationHolder.getUsername();
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
    }

    @Override
    public void unsetSystem() {
        if (previousUser == null || AuthenticationHolder.ANONYMOUS.equals(previousUser)) {
            AuthenticationHolder.clear();
        } else {
            AuthenticationHolder.setUsername(previousUser);
        }
        previousUser = null;
    }
}
