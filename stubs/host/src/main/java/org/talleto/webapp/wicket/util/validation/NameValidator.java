// Stand-in for the server core's web UI: accepts a name with none of the characters that paths and property syntax
// use (/ \ : | ? * " < > , ; =) and not only blanks; the error message is formatted with the value.
package org.talleto.webapp.wicket.util.validation;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

public class NameValidator implements IValidator<String> {

    private static final String FORBIDDEN = "/\\:|?*\"<>,;=";

    private final String errorMessage;

    public NameValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String value = validatable.getValue();
        if (StringUtils.isBlank(value) || StringUtils.containsAny(value, FORBIDDEN)) {
            validatable.error(new ValidationError().setMessage(String.format(errorMessage, value)));
        }
    }
}
