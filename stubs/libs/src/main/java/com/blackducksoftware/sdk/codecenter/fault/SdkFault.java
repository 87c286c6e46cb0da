// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the fault a Code Center call answers with (its details say the error code).
package com.blackducksoftware.sdk.codecenter.fault;

public class SdkFault extends Exception {
    private final SdkFaultDetails faultInfo;

    public SdkFault(String message, SdkFaultDetails faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SdkFault(ErrorCode errorCode, String message) {
        this(message, details(errorCode, message));
    }

    public SdkFaultDetails getFaultInfo() {
        return faultInfo;
    }

    private static SdkFaultDetails details(ErrorCode errorCode, String message) {
        SdkFaultDetails details = new SdkFaultDetails();
        details.setErrorCode(errorCode);
        details.setMessage(message);
        return details;
    }
}
