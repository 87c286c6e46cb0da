/*
 * Builds package feeds the same way as PackagesResponseBuilder, except that its query-parameter
 * hook clears the request's $skip value.
 */
package org.talleto.addon.nuget.odata.response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.odata4j.producer.ODataProducer;

/**
 * Handles requests on a virtual repository.
 */
public class VirtualPackagesResponseBuilder extends PackagesResponseBuilder {

    public VirtualPackagesResponseBuilder(ODataProducer producer, NuGetRequestContext context) {
        super(producer, context);
    }

    @Override
    protected void alterQueryParams() {
        // Only a non-blank $skip is reset, and the reset happens on the shared context, so later
        // readers see it too.
        if (StringUtils.isNotBlank(context.getNuGetSearchParameters().getSkip())) {
            // reset $skip for virtual requests
            context.getNuGetSearchParameters().resetSkip();
        }
    }
}
