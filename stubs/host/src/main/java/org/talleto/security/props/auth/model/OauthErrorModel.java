// Stand-in for the server core: a token provider's refusal, with the HTTP status and message to answer.
package org.talleto.security.props.auth.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OauthErrorModel implements OauthModel {
    private int statusCode;
    private String message;

    public OauthErrorModel() {
    }

    public OauthErrorModel(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public OauthErrorModel(int statusCode, OauthErrorEnum error) {
        this(statusCode, error.getMessage());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
