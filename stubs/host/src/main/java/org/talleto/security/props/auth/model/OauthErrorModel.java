// Stand-in for the server core: a token provider's refusal, with the HTTP status and message to answer.
package org.talleto.security.props.auth.model;

public class OauthErrorModel implements OauthModel {
    private final int statusCode;
    private final String message;

    public OauthErrorModel(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
