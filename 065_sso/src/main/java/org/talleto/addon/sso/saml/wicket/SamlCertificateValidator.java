package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.talleto.addon.sso.saml.SamlException;
import org.talleto.addon.sso.saml.SamlUtils;

/**
 * Accepts the identity provider's certificate when it reads as an X.509 certificate (PEM, with or without its
 * BEGIN/END lines).
 */
public class SamlCertificateValidator implements IValidator<String> {

    @Override
    public void validate(IValidatable<String> validatable) {
        try {
            SamlUtils.createCertificate(validatable.getValue());
        } catch (SamlException e) {
            validatable.error(new ValidationError().setMessage("Invalid certificate: " + e.getCause().getMessage()));
        }
    }
}
