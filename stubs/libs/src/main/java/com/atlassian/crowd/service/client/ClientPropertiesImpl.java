// Stand-in for the Crowd client library (not on Maven Central): the client properties read from crowd.properties keys.
package com.atlassian.crowd.service.client;

import java.util.Properties;

public class ClientPropertiesImpl implements ClientProperties {

    private final Properties properties;

    private ClientPropertiesImpl(Properties properties) {
        this.properties = properties;
    }

    public static ClientPropertiesImpl newInstanceFromProperties(Properties properties) {
        return new ClientPropertiesImpl(properties);
    }

    @Override
    public String getBaseURL() {
        // Reads only crowd.server.url, minus any trailing /services or slash; the library's
        // ClientPropertiesImpl uses crowd.base.url first when that key is set.
        String url = properties.getProperty("crowd.server.url");
        return url == null ? null : url.replaceAll("/services/?$", "").replaceAll("/$", "");
    }

    @Override
    public String getApplicationName() {
        return properties.getProperty("application.name");
    }

    @Override
    public String getApplicationPassword() {
        return properties.getProperty("application.password");
    }

    @Override
    public long getSessionValidationInterval() {
        return Long.parseLong(properties.getProperty("session.validationinterval", "0"));
    }

    @Override
    public String getSessionLastValidation() {
        return properties.getProperty("session.lastvalidation");
    }

    @Override
    public String getSessionTokenKey() {
        return properties.getProperty("session.tokenkey");
    }

    @Override
    public String getCookieTokenKey() {
        return properties.getProperty("cookie.tokenkey");
    }
}
