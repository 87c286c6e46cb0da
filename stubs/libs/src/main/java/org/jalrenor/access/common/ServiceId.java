// Stand-in for the maker's access library: the id of a service, its type and its id ("type@id").
package org.jalrenor.access.common;

import java.util.Objects;

public class ServiceId {

    private final String serviceType;
    private final String serviceId;

    public ServiceId(String serviceType, String serviceId) {
        this.serviceType = Objects.requireNonNull(serviceType, "service type is required");
        this.serviceId = Objects.requireNonNull(serviceId, "service id is required");
    }

    /**
     * @param formattedName "type@id"
     */
    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName.indexOf('@');
        if (at <= 0 || at == formattedName.length() - 1) {
            throw new IllegalArgumentException("Not a service id: " + formattedName);
        }
        return new ServiceId(formattedName.substring(0, at), formattedName.substring(at + 1));
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getFormattedName() {
        return serviceType + "@" + serviceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId && ((ServiceId) o).getFormattedName().equals(getFormattedName());
    }

    @Override
    public int hashCode() {
        return getFormattedName().hashCode();
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
