// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the integration service: an external id resolved to a catalog component.
package com.blackducksoftware.sdk.codecenter.integration;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.integration.data.ExternalIdResolutionRequest;

public interface IntegrationApi {
    Component resolveExternalIdToCatalogComponent(String namespace, ExternalIdResolutionRequest request)
            throws SdkFault;
}
