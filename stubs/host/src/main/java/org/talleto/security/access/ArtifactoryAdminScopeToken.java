// Stand-in for the server core: the scope of an access token that makes its holder an admin of a service
// ("<service type>@<service id>:admin").
package org.talleto.security.access;

public abstract class ArtifactoryAdminScopeToken {

    public static boolean accepts(String scope) {
        return scope != null && scope.matches("[^@:\\s]+@[^:\\s]+:admin");
    }
}
