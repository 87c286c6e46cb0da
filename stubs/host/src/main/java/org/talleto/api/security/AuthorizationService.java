// Stand-in for the server core: what the current user may do.
package org.talleto.api.security;

import org.talleto.security.ArtifactoryPermission;

public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);
}
