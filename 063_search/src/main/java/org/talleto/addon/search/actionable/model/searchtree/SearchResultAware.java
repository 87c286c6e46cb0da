/*
 * Marks items that know the name of their saved search.
 */
package org.talleto.addon.search.actionable.model.searchtree;

public interface SearchResultAware {
    String getSavedResultsName();
}
