package org.talleto.addon.nuget.rest;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import lombok.experimental.Delegate;

/**
 * Wrapper for UriInfo that exposes a mutable copy of the query parameters and delegates everything else
 */

public class NuGetUriInfoWrapper implements UriInfo {
    private final MultivaluedMap<String, String> mutable = new MultivaluedHashMap<>();
    /**
     * Lombok generates forwarding methods for every UriInfo method except those in Intern, which
     * this class implements itself.
     */
    @Delegate(excludes = Intern.class)
    private final UriInfo delegate;

    public NuGetUriInfoWrapper(UriInfo uriInfo) {
        // Adding or removing keys in this map leaves the wrapped UriInfo's parameters unchanged.
        mutable.putAll(uriInfo.getQueryParameters());
        delegate = uriInfo;
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters() {
        return mutable;
    }

    // Methods implemented here instead of being delegated
    private interface Intern {
        MultivaluedMap<String, String> getQueryParameters();
    }
}
