/*
 * Mutable holder for the username, password and API key passed to LicenseKeyService activation and
 * validation calls; no field is checked, so any of them may be null.
 */
package com.jalrenor.bintray.pro.client.api.handle;

/**
 * API Credentials
 */
public class ApiCredentials {
    private String username;
    private String password;
    private String apiKey;

    /**
     * Arguments come in the order username, password, API key; swapping the last two compiles but
     * stores each value under the other field.
     */
    public ApiCredentials(final String username,
                          final String password,
                          final String apikey) {
        this.username = username;
        this.password = password;
        this.apiKey = apikey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(final String apikey) {
        this.apiKey = apikey;
    }


}
