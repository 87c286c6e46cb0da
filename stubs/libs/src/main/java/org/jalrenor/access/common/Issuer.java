// Stand-in for the maker's access library: a token's issuer, "<service id>" or "<service id>/<more>".
package org.jalrenor.access.common;

public class Issuer {

    private final String value;

    public Issuer(String value) {
        this.value = value;
    }

    public ServiceId getServiceId() {
        int slash = value.indexOf('/');
        return ServiceId.fromFormattedName(slash < 0 ? value : value.substring(0, slash));
    }

    @Override
    public String toString() {
        return value;
    }
}
