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

    /**
     * @throws IllegalArgumentException with the message when the value is longer than max characters
     */
    public static String requireMaxLength(String value, int max, String message) {
        if (value != null && value.length() > max) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException with the message when the value holds other characters than letters, digits,
     *                                  '.', '_' and '-'
     */
    public static String requireBasicNameCharacters(String value, String message) {
        if (value != null && !value.matches("[A-Za-z0-9._-]*")) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
