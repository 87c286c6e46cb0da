package org.jalrenor.repomd.util;

/**
 * A util class for miscellaneous string routines.
 */
public class InternalStringUtils {

    private InternalStringUtils() {
        // Utility class, should never instantiate
    }

    /**
     * Removes non-printable characters from a string, except for \n, \r, and \t.
     * @param input Input string
     * @return formatted string.
     */
    public static String removeNonPrintableCharacters(String input) {
        // Null passes through as null instead of throwing.
        if (input == null) {
            return null;
        }
        // Without UNICODE_CHARACTER_CLASS, \p{Print} is ASCII-only, so non-ASCII letters are
        // stripped too.
        return input.replaceAll("[^\\n\\r\\t\\p{Print}]", "");
    }

}
