// Stand-in for the server core's web UI: accepts an XML non-colonised name (xsd:NCName: a letter or _ first, then
// letters, digits, _, - and .), as the central configuration's ids must be; the message is formatted with the value.
package org.talleto.webapp.wicket.util.validation;

import java.util.regex.Pattern;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

public class XsdNCNameValidator implements IValidator<String> {

    private static final Pattern NC_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.\\-]*");

    private final String errorMessage;

    public XsdNCNameValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String value = validatable.getValue();
        if (value == null || !NC_NAME.matcher(value).matches()) {
            validatable.error(new ValidationError().setMessage(String.format(errorMessage, value)));
        }
    }
}
