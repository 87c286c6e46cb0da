// Stand-in for the maker's common library: refuses text that could carry markup or script (cross-site scripting).
package org.jalrenor.common.validator;

import java.util.Optional;
import java.util.regex.Pattern;

public abstract class XSSValidator {

    private static final Pattern UNSAFE = Pattern.compile("[<>\"'`]|javascript:", Pattern.CASE_INSENSITIVE);

    private XSSValidator() {
    }

    /**
     * The error message when the value holds markup or script characters; empty for a safe (or null) value.
     */
    public static Optional<String> validate(String fieldName, String value) {
        if (value != null && UNSAFE.matcher(value).find()) {
            return Optional.of(fieldName + " contains illegal characters (markup or script).");
        }
        return Optional.empty();
    }
}
