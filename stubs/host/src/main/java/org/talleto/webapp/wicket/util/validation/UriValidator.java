// Stand-in for the server core's web UI: accepts an absolute URI of one of the given schemes.
package org.talleto.webapp.wicket.util.validation;

import java.net.URI;
import java.util.Arrays;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

public class UriValidator implements IValidator<String> {

    private final String[] schemes;

    public UriValidator(String... schemes) {
        this.schemes = schemes;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String value = validatable.getValue();
        try {
            URI uri = new URI(value);
            if (uri.getScheme() != null && uri.getHost() != null && Arrays.asList(schemes).contains(uri.getScheme())) {
                return;
            }
        } catch (java.net.URISyntaxException e) {
            // reported below
        }
        validatable.error(new ValidationError().setMessage("'" + value + "' is not a valid "
                + String.join(" or ", schemes) + " URL"));
    }
}
