// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): a request named by its application and component.
package com.blackducksoftware.sdk.codecenter.request.data;

public class RequestApplicationComponentToken extends RequestApplicationComponentOrIdToken {
    private com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionOrIdToken applicationId;
    private com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken componentId;

    public com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionOrIdToken getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionOrIdToken applicationId) {
        this.applicationId = applicationId;
    }

    public com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken getComponentId() {
        return componentId;
    }

    public void setComponentId(com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken componentId) {
        this.componentId = componentId;
    }
}
