// Stand-in for the server core's web UI: the password-strength check of password fields (the stand-in rejects none).
package org.talleto.webapp.wicket.util.validation;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

public class PasswordStrengthValidator implements IValidator<String> {

    private static final PasswordStrengthValidator INSTANCE = new PasswordStrengthValidator();

    public static PasswordStrengthValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
    }
}
