// Stand-in for the Crowd client library (not on Maven Central): who logs in to Crowd, with what, from where, for which
// application.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

public class UserAuthenticationContext {

    private final String name;
    private final PasswordCredential credential;
    private final ValidationFactor[] validationFactors;
    private final String application;

    public UserAuthenticationContext(String name, PasswordCredential credential, ValidationFactor[] validationFactors,
            String application) {
        this.name = name;
        this.credential = credential;
        this.validationFactors = validationFactors;
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public PasswordCredential getCredential() {
        return credential;
    }

    public ValidationFactor[] getValidationFactors() {
        return validationFactors;
    }

    public String getApplication() {
        return application;
    }
}
