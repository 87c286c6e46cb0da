// Stand-in for the maker's access library: a service's id, "<type>@<id>".
package org.jalrenor.access.common;

import java.util.Objects;

public class ServiceId {

    private final String serviceType;
    private final String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    /**
     * Reads "<type>@<id>".
     */
    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName.indexOf('@');
        if (at <= 0) {
            throw new IllegalArgumentException("Not a service id: " + formattedName);
        }
        return new ServiceId(formattedName.substring(0, at), formattedName.substring(at + 1));
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId && ((ServiceId) o).getFormattedName().equals(getFormattedName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, instanceId);
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
