// Stand-in for the server core: the kinds of property a property set defines (free text, one or several of its
// predefined values).
package org.talleto.descriptor.property;

public enum PropertyType {
    ANY_VALUE("Any Value"), SINGLE_SELECT("Single Select"), MULTI_SELECT("Multi Select");

    @Override
    public String toString() {
        return formattedName;
    }

    private final String formattedName;

    PropertyType(String formattedName) {
        this.formattedName = formattedName;
    }

    public String getFormattedName() {
        return formattedName;
    }

    /**
     * Only predefined values may be chosen.
     */
    public boolean isClosedList() {
        return this != ANY_VALUE;
    }

    public boolean isMultipleChoice() {
        return this == MULTI_SELECT;
    }
}
