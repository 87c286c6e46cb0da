// Stand-in for the server core: a search of the stored files by checksum.
package org.talleto.api.search.artifact;

import java.util.EnumMap;
import java.util.Map;

import org.talleto.checksum.ChecksumType;

public class ChecksumSearchControls {

    private final Map<ChecksumType, String> checksums = new EnumMap<>(ChecksumType.class);

    public void addChecksum(ChecksumType type, String value) {
        checksums.put(type, value);
    }

    public Map<ChecksumType, String> getChecksums() {
        return checksums;
    }

    private java.util.List<String> selectedRepoForSearch;
    private boolean limitSearchResultsByPolicy;

    /**
     * The repositories to search; null for all.
     */
    public java.util.List<String> getSelectedRepoForSearch() {
        return selectedRepoForSearch;
    }

    public void setSelectedRepoForSearch(java.util.List<String> selectedRepoForSearch) {
        this.selectedRepoForSearch = selectedRepoForSearch;
    }

    /**
     * Whether the results are cut at the configured limit (the stand-in has none).
     */
    public void setLimitSearchResultsByPolicy(org.talleto.api.security.AuthorizationService authorizationService) {
        limitSearchResultsByPolicy = !authorizationService.isAdmin();
    }

    /**
     * Whether every value searched is wildcards only ("*", "?").
     */
    public boolean isWildcardsOnly() {
        return !checksums.isEmpty() && checksums.values().stream().allMatch(value -> value.matches("[*?]+"));
    }
}
