// Stand-in for the maker's common library: the rules of a user's or group's name.
package org.jalrenor.common.validator;

import java.util.Optional;

public abstract class NameValidator {

    private static final String FORBIDDEN = "/\\:|?*\"<>&";
    private static final int MAX_LENGTH = 64;

    private NameValidator() {
    }

    /**
     * The error message when the name is blank, too long or holds a forbidden character; empty for a valid name.
     */
    public static Optional<String> validate(String name) {
        if (name == null || name.trim().isEmpty()) {
            return Optional.of("Name cannot be blank.");
        }
        if (name.length() > MAX_LENGTH) {
            return Optional.of("Name must not be longer than " + MAX_LENGTH + " characters.");
        }
        for (char c : name.toCharArray()) {
            if (FORBIDDEN.indexOf(c) >= 0 || Character.isISOControl(c)) {
                return Optional.of("Name contains an illegal character: '" + c + "'.");
            }
        }
        return XSSValidator.validate("Name", name);
    }
}
