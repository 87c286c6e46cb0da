// Stand-in for the server core: the rule for property names (not blank, none of the characters that the property
// syntax of requests uses).
package org.talleto.properties.validation;

import org.apache.commons.lang.StringUtils;
import org.talleto.exception.ValidationException;

public abstract class PropertyNameValidator {

    private static final char[] FORBIDDEN = {')', '(', '}', '{', ']', '[', '*', '+', '^', '$', '\\', '/', '~', '`',
            '!', '@', '#', '%', '&', '<', '>', ';', '=', ',', '±', '§', ' '};

    public static void validate(String name) throws ValidationException {
        if (StringUtils.isBlank(name)) {
            throw new ValidationException("Property name cannot be empty");
        }
        for (char c : FORBIDDEN) {
            if (name.indexOf(c) >= 0) {
                throw new ValidationException("Property name '" + name + "' contains an illegal character '" + c
                        + "'");
            }
        }
    }
}
