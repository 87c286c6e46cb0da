// Stand-in for the server core's web UI: a licence name is letters, digits and . _ - + only.
package org.talleto.webapp.wicket.util.validation;

import org.apache.wicket.validation.validator.PatternValidator;

public class LicensesPatternValidator extends PatternValidator {

    public LicensesPatternValidator() {
        super("[\\w.+\\-]+");
    }
}
