// Stand-in for the maker's access library: a token's issuer ("type@id", optionally followed by "/" and a path, e.g. a node).
package org.jalrenor.access.common;

public class Issuer {

    private final String formattedName;
    private final ServiceId serviceId;

    public Issuer(String formattedName) {
        this.formattedName = formattedName;
        int slash = formattedName.indexOf('/');
        this.serviceId = ServiceId.fromFormattedName(slash < 0 ? formattedName : formattedName.substring(0, slash));
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public String getFormattedName() {
        return formattedName;
    }

    @Override
    public String toString() {
        return formattedName;
    }
}
