// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the requests of applications for components: create, submit, update.
package com.blackducksoftware.sdk.codecenter.request;

import java.util.List;

import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.request.data.RequestApplicationComponentOrIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestCreate;
import com.blackducksoftware.sdk.codecenter.request.data.RequestIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestUpdate;

public interface RequestApi {
    RequestIdToken createRequest(RequestCreate request) throws SdkFault;

    void submitRequests(List<RequestApplicationComponentOrIdToken> requests) throws SdkFault;

    void updateRequest(RequestUpdate update) throws SdkFault;
}
