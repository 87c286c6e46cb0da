// Stand-in for the maker's access library: a token subject, "<service id>/<kind>/<name>" (e.g. "talleto@x/nodes/node1").
package org.jalrenor.access.common;

public class SubjectFQN {

    private final ServiceId serviceId;
    private final String kind;
    private final String name;

    public SubjectFQN(ServiceId serviceId, String kind, String name) {
        this.serviceId = serviceId;
        this.kind = kind;
        this.name = name;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getFormattedName() {
        return serviceId.getFormattedName() + "/" + kind + "/" + name;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
