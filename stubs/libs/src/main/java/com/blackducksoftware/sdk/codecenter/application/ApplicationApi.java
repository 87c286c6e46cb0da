// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the applications and the requests each holds.
package com.blackducksoftware.sdk.codecenter.application;

import java.util.List;

import com.blackducksoftware.sdk.codecenter.application.data.Application;
import com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionOrIdToken;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.request.data.RequestSummary;

public interface ApplicationApi {
    Application getApplication(ApplicationNameVersionOrIdToken token) throws SdkFault;

    List<RequestSummary> getApplicationRequests(ApplicationNameVersionOrIdToken token) throws SdkFault;
}
