/*
 * Pairs each named LDAP group search filter with its objectClass filter string, read through
 * getFilter; the strategy panels use these to preset a setting's filter.
 */
package org.talleto.addon.ldap.page;

public enum PredefinedFilters {
    DEFAULT_UNIQUE_NAME_FILTER("(objectClass=groupOfUniqueNames)"),
    DEFAULT_NAME_FILTER("(objectClass=groupOfNames)"),
    DEFAULT_OU_NAME_FILTER("(objectClass=organizationalUnit)"),
    DEFAULT_GROUP_FILTER("(objectClass=group)"),
    DEFAULT_FILTER("");

    private String filter;

    private PredefinedFilters(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
