/*
 * Abstract base that keeps a success flag and a status message for a response. Each status setter
 * writes both fields at once, so the flag and the text stay consistent; setMessage and
 * setRequestSuccess each change only one of them. Every incoming message passes through
 * getExceptionMessage first, so statusMessage never returns null.
 */
package org.jalrenor.xray.client.models.response;

import org.apache.commons.lang.StringUtils;

public abstract class XrayResponseBase
{
    /**
     * Starts as failed with an empty message, so a response that no status setter ever touched
     * reads as unsuccessful.
     */
    private String message = "";
    private boolean succeeded = false;

    public XrayResponseBase()
    {}

    public void setRequestSuccess(boolean succeeded)
    {
        this.succeeded = succeeded;
    }

    public void setMessage(String message)
    {this.message = getExceptionMessage(message);}

    public boolean requestSucceeded()
    {
        return succeeded;
    }

    public String statusMessage()
    {
        return message;
    }

    public void setErrorStatus(String message) {
        this.message = getExceptionMessage(message);
        succeeded = false;
    }

    public void setSuccessStatus() {
        message = "Success";
        succeeded = true;
    }

    public void setXrayUnreachableStatus(String exceptionMessage) {
        // A null or empty exception message still keeps the prefix, giving "Xray server is
        // unreachable : " with nothing after it.
        message = "Xray server is unreachable : ".concat(getExceptionMessage(exceptionMessage));
        succeeded = false;
    }

    public void setXrayEmptyResponseStatus() {
        message = "Got invalid response from Xray";
        succeeded = false;
    }

    public void setFailedToLoginToXrayStatus(String exceptionMessage) {
        message = "Failed to login to Xray : ".concat(getExceptionMessage(exceptionMessage));
        succeeded = false;
    }

    public void setFailedToParseResponseStatus(String exceptionMessage) {
        message = "Failed to parse Xray response: ".concat(getExceptionMessage(exceptionMessage));
        succeeded = false;
    }

    public void setXrayInvalidLicense() {
        message = "Xray license is invalid";
        succeeded = false;
    }

    public void setXrayPermissionsError() {
        message = "Xray permissions error";
        succeeded = false;
    }

    public void setFailedToParseErrorResponseStatus(String exceptionMessage) {
        message = "Failed to parse Xray Error message: ".concat(getExceptionMessage(exceptionMessage));
        succeeded = false;
    }

    /**
     * Turns null and empty input into "", because String.concat would throw a NullPointerException
     * on a null argument.
     */
    private String getExceptionMessage(String exceptionMessage)
    {
        return StringUtils.isEmpty(exceptionMessage) ? "" : exceptionMessage;
    }
}
