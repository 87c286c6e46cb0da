// Stand-in for the server core: string helpers.
package org.talleto.util;

public abstract class InternalStringUtils {

    /**
     * Replaces the last occurrence of search in text; text unchanged when search is absent.
     */
    public static String replaceLast(String text, String search, String replacement) {
        if (text == null || search == null || search.isEmpty()) {
            return text;
        }
        int index = text.lastIndexOf(search);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + search.length());
    }
}
