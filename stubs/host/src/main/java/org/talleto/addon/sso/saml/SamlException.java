// Stand-in for the server core: a failure of a SAML login or logout.
package org.talleto.addon.sso.saml;

public class SamlException extends Exception {

    public SamlException(String message) {
        super(message);
    }

    public SamlException(String message, Throwable cause) {
        super(message, cause);
    }
}
