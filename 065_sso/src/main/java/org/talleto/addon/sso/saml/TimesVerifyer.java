/*
 * Spring component that checks an assertion's validity windows against the current time. Each
 * subject confirmation's data window is checked first, then the assertion's Conditions window, and
 * the first window that fails ends the check with a SamlException.
 */
package org.talleto.addon.sso.saml;

import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.springframework.stereotype.Component;

@Component
public class TimesVerifyer {
    void assertNotBeforeAndNotOnOrAfter(final Assertion assertion) throws SamlException {
        List<SubjectConfirmation> confirmations = assertion.getSubject().getSubjectConfirmations();
        // The time is read once, so every window is compared against the same instant.
        DateTime now = new DateTime();
        for (SubjectConfirmation confirmation : confirmations) {
            DateTime notBefore = confirmation.getSubjectConfirmationData().getNotBefore();
            DateTime notOnOrAfter = confirmation.getSubjectConfirmationData().getNotOnOrAfter();
            assertTimes(now, notBefore, notOnOrAfter);
        }

        DateTime notBefore = assertion.getConditions().getNotBefore();
        DateTime notOnOrAfter = assertion.getConditions().getNotOnOrAfter();
        assertTimes(now, notBefore, notOnOrAfter);
    }

    /**
     * A null bound is not checked. notBefore is inclusive and notOnOrAfter is exclusive, so with
     * notOnOrAfter at 10:00:00, a now of exactly 10:00:00 already counts as expired.
     */
    private void assertTimes(DateTime now, DateTime notBefore, DateTime notOnOrAfter) throws SamlException {
        if (notBefore != null && now.isBefore(notBefore)) {
            throw new SamlException("Response is not yet valid.");
        }
        if (notOnOrAfter != null && (now.isAfter(notOnOrAfter) || now.isEqual(notOnOrAfter))) {
            throw new SamlException("Response has expired.");
        }
    }
}
