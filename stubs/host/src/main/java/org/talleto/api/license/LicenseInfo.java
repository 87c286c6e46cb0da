// Stand-in for the server core: a licence the server knows (its name and the pattern that recognises it in package
// metadata).
package org.talleto.api.license;

import java.util.regex.Pattern;

public class LicenseInfo {

    private final String name;
    private final String regexp;
    private String longName;
    private boolean approved;

    public LicenseInfo(String name, String regexp) {
        this.name = name;
        this.regexp = regexp;
    }

    /**
     * Whether the licence text of a package names this licence: its name (any case) or a match of its pattern.
     */
    public boolean matchesLicense(String license) {
        return name.equalsIgnoreCase(license)
                || (regexp != null && Pattern.compile(regexp, Pattern.CASE_INSENSITIVE).matcher(license).matches());
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * Whether a licence was found (a licence of no name stands for none).
     */
    public boolean isFound() {
        return name != null;
    }

    /**
     * Whether the licence found is none the server knows.
     */
    public boolean isUnknown() {
        return regexp == null;
    }
}
