// Stand-in for the maker's support library: the state of a support bundle's creation.
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS, FAILURE, IN_PROGRESS;

    /**
     * The status named by the text (as toString writes it), null for none.
     */
    public static BundleCreationStatus fromJson(String text) {
        return text == null ? null : valueOf(text);
    }
}
