// Stand-in for the server core: the access server's view of this service.
package org.talleto.security.access;

public interface AccessService {

    ServiceId getArtifactoryServiceId();

    /**
     * The client of this server's access service (its token keys under the home's access/etc/keys).
     */
    org.jalrenor.access.client.AccessClient getAccessClient();

    org.talleto.api.security.access.CreatedTokenInfo createToken(org.talleto.api.security.access.UserTokenSpec tokenSpec,
            boolean skipStatusCheck);

    /**
     * Revokes the token; fails when there is no such token.
     */
    void revokeToken(String tokenValue);

    /**
     * The user name the token was made for; fails when there is no such token.
     */
    String extractSubjectUsername(String tokenValue);

    /**
     * The id under which this server is known to other services.
     */
    final class ServiceId {

        private final String type;
        private final String id;

        public ServiceId(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public String getFormattedName() {
            return type + "@" + id;
        }
    }
}
