// Stand-in for the Crowd client library (not on Maven Central): the SSO cookie the Crowd server asks its applications to
// set.
package com.atlassian.crowd.model.authentication;

public class CookieConfiguration {

    private String name;
    private String domain;
    private boolean secure;

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isSecure() {
        return secure;
    }
}
