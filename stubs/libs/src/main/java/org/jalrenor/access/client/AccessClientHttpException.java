// Stand-in for the maker's access library: an access server call answered with an error status.
package org.jalrenor.access.client;

import org.jalrenor.access.client.model.ErrorsModel;

public class AccessClientHttpException extends AccessClientException {

    private final int statusCode;
    private final ErrorsModel errorsModel;

    public AccessClientHttpException(int statusCode, String message, ErrorsModel errorsModel) {
        super(message);
        this.statusCode = statusCode;
        this.errorsModel = errorsModel;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ErrorsModel getErrorsModel() {
        return errorsModel;
    }

    public String getExceptionMessage() {
        return getMessage();
    }
}
