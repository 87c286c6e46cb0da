// Stand-in for the server core: a licence the server knows (its name and the pattern that recognises it in package
// metadata).
package org.talleto.api.license;

import java.io.Serializable;
import java.util.regex.Pattern;

import com.google.common.base.Predicate;
import org.apache.commons.lang.StringUtils;

public class LicenseInfo implements Serializable {

    public static final String NOT_FOUND = "Not Found";
    public static final String UNKNOWN = "Unknown";
    public static final String NOT_SEARCHED = "Not Searched";

    /**
     * True for the placeholders (not found, unknown, not searched), which are no licence of the catalogue.
     */
    public static final Predicate<LicenseInfo> NOT_VALID_LICENSE_PREDICATE = input -> !input.isValidLicense();

    private String name;
    private String regexp;
    private String longName;
    private String url;
    private String comments;
    private boolean approved;

    public LicenseInfo() {
    }

    public LicenseInfo(String name, String regexp) {
        this.name = name;
        this.regexp = regexp;
    }

    public static LicenseInfo createNotFound() {
        return new LicenseInfo(NOT_FOUND, null);
    }

    public static LicenseInfo createNotSearched() {
        return new LicenseInfo(NOT_SEARCHED, null);
    }

    /**
     * A licence the package names that the catalogue does not hold: "Unknown", with the package's name and URL.
     */
    public static LicenseInfo createUnknown(String longName, String url) {
        LicenseInfo info = new LicenseInfo(UNKNOWN, null);
        info.setLongName(longName);
        info.setUrl(url);
        return info;
    }

    /**
     * Whether the licence text of a package names this licence: its name (any case) or a match of its pattern.
     */
    public boolean matchesLicense(String license) {
        if (license == null) {
            return false;
        }
        return name.equalsIgnoreCase(license.trim()) || (StringUtils.isNotBlank(regexp)
                && Pattern.compile(regexp, Pattern.CASE_INSENSITIVE).matcher(license.trim()).matches());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * Whether a licence was found (neither the not-found nor the not-searched placeholder).
     */
    public boolean isFound() {
        return name != null && !isNotFound() && !isNotSearched();
    }

    public boolean isNotFound() {
        return NOT_FOUND.equals(name);
    }

    public boolean isNotSearched() {
        return NOT_SEARCHED.equals(name);
    }

    /**
     * Whether the licence found is none the catalogue holds.
     */
    public boolean isUnknown() {
        return UNKNOWN.equals(name);
    }

    /**
     * A licence of the catalogue (no placeholder).
     */
    public boolean isValidLicense() {
        return name != null && !isNotFound() && !isUnknown() && !isNotSearched();
    }

    /**
     * Licences are one by name; unknown ones by their name and URL as well.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LicenseInfo)) {
            return false;
        }
        LicenseInfo other = (LicenseInfo) o;
        if (!StringUtils.equals(name, other.name)) {
            return false;
        }
        return !isUnknown() || (StringUtils.equals(longName, other.longName) && StringUtils.equals(url, other.url));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
