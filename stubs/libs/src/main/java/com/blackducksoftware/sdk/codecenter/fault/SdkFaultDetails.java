// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): what a fault says: its error code and message.
package com.blackducksoftware.sdk.codecenter.fault;

public class SdkFaultDetails implements java.io.Serializable {
    private ErrorCode errorCode;
    private String message;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
