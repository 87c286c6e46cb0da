/*
 * Spring component that gives every SamlResolver it builds the same injected TimesVerifyer,
 * instead of each resolver creating a new one.
 */
package org.talleto.addon.sso.saml;

import org.talleto.descriptor.security.sso.SamlSettings;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlResolverFactory {

    private TimesVerifyer timesVerifyer;

    @Autowired
    public SamlResolverFactory(TimesVerifyer timesVerifyer) {
        this.timesVerifyer = timesVerifyer;
    }

    SamlResolver createSamlResolver(Response samlResponse, SamlSettings samlSettings) {
        return new SamlResolver(samlResponse, samlSettings, timesVerifyer);
    }
}
