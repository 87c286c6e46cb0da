// Stand-in for the maker's common utilities: argument checks.
package org.jalrenor.common;

public class ArgUtils {

    private ArgUtils() {
    }

    /**
     * @throws IllegalArgumentException with the message when the value is null, empty or blank
     */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
