// Stand-in for the Crowd client library (not on Maven Central): how an application reaches its Crowd server.
package com.atlassian.crowd.service.client;

public interface ClientProperties {

    String getBaseURL();

    String getApplicationName();

    String getApplicationPassword();

    /**
     * Minutes between validations of a session's SSO token (0: none).
     */
    long getSessionValidationInterval();

    String getSessionLastValidation();

    String getSessionTokenKey();

    String getCookieTokenKey();
}
