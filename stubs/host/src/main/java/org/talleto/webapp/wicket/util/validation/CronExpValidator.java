// Stand-in for the server core's web UI: checks that a field holds a valid cron expression (Quartz syntax).
package org.talleto.webapp.wicket.util.validation;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.quartz.CronExpression;

public class CronExpValidator implements IValidator<String> {

    private static final CronExpValidator INSTANCE = new CronExpValidator();

    public static CronExpValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        if (!CronExpression.isValidExpression(validatable.getValue())) {
            validatable.error(new ValidationError().setMessage("Invalid cron expression"));
        }
    }
}
