package org.talleto.addon.plugin;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

public abstract class TypeUtils {

    /**
     * According to the Groovy Truth:
     *
     * "Non-null references are coerced to true, the others to false."
     * "Non-empty Collections and arrays are coerced to true, empty ones to false."
     * "Non-zero numbers are coerced to true, zero numbers to false."
     * "Non-empty Strings, GStrings and CharSequences are coerced to true, the others to false."
     * "Matchers with a match are coerced to true, those without a match to false."
     * "Iterators and Enumerations with further elements are coerced to true, those without further elements
     * to false."
     * "Maps with non-empty entrySet are coerced to true, those with an empty entrySet to false."
     *
     * This method returns false for 0 integers.
     *
     * @param val The value to coerce to boolean.
     * @return The coerced value.
     */
    public static boolean toBoolean(Object val) {
        // null is handled here as false. Other values follow the Groovy truth: 0 gives false, and
        // the string "false" gives true because it is non-empty.
        return (val != null)
                ? DefaultGroovyMethods.asType(val, Boolean.class)
                : false;

    }
}
