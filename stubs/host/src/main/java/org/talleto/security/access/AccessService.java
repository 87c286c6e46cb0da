// Stand-in for the server core: the access server's view of this service.
package org.talleto.security.access;

public interface AccessService {

    ServiceId getArtifactoryServiceId();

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
