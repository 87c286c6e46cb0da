// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the mappings of external ids (e.g. Maven coordinates in a namespace) to catalog or knowledge-base objects.
package com.blackducksoftware.sdk.codecenter.externalid;

import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectType;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

public interface ExternalIdApi {
    CodeCenterObjectKey getObjectIdByExternalId(String namespace, String externalId, CodeCenterObjectType type)
            throws SdkFault;
}
