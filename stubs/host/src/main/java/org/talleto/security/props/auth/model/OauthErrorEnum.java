// Stand-in for the server core: the reasons a token provider refuses, with their messages.
package org.talleto.security.props.auth.model;

public enum OauthErrorEnum {
    BAD_CREDENTIAL("Bad credentials"),
    BAD_REQUEST("Bad request");

    private final String message;

    OauthErrorEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
