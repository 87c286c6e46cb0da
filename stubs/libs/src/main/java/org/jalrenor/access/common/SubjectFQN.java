// Stand-in for the maker's access library: the full name of a token's subject, a service id and a path under it ("type@id/nodes/node1").
package org.jalrenor.access.common;

public class SubjectFQN {

    private final ServiceId serviceId;
    private final String path;

    public SubjectFQN(ServiceId serviceId, String... path) {
        this.serviceId = serviceId;
        this.path = String.join("/", path);
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public String getFormattedName() {
        return path.isEmpty() ? serviceId.getFormattedName() : serviceId.getFormattedName() + "/" + path;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
