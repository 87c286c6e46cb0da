// Stand-in for the server core's web UI: accepts an id that no repository or property set of the edited central
// configuration has yet.
package org.talleto.webapp.wicket.util.validation;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;

public class UniqueXmlIdValidator implements IValidator<String> {

    private final MutableCentralConfigDescriptor descriptor;

    public UniqueXmlIdValidator(MutableCentralConfigDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String id = validatable.getValue();
        if (!descriptor.isKeyAvailable(id)) {
            validatable.error(new ValidationError().setMessage("The key '" + id + "' is already used."));
        }
    }
}
