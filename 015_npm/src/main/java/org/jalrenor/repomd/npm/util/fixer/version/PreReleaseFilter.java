/*
 * Repairs version strings that fail semantic-version parsing because letters follow the numbers
 * without a hyphen, and leaves valid, blank or other malformed strings unchanged.
 */
package org.jalrenor.repomd.npm.util.fixer.version;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PreReleaseFilter implements VersionFilter {

    /**
     * Needs at least two dot-separated numeric parts followed directly by a letter, so "1.2beta"
     * matches but "1beta" does not.
     */
    private static final Pattern fixableSemver = Pattern.compile("([0-9]+\\.)+[0-9]+[a-zA-Z]+.*");
    private static final Pattern letter = Pattern.compile("[a-zA-Z]");
    @Override
    public String doFilter(String version) {
        try {
            if(StringUtils.isBlank(version)) {
                return version;
            }
            // Only a parse failure leads to normalize, so valid versions come back untouched.
            Version.valueOf(version);
            return version;
        } catch (ParseException | IllegalArgumentException e) {
            return normalize(version);
        }
    }

    // Inserts a '-' before the first letter, e.g. "1.2.3beta" becomes "1.2.3-beta"
    private String normalize(String version) {
        Matcher semVerMatcher = fixableSemver.matcher(version);
        if(semVerMatcher.matches()) {
            Matcher letterMatcher = letter.matcher(version);
            // A string that already holds a '-' anywhere is left as it is, e.g. "1.2a-rc" stays.
            if(!version.contains("-") && letterMatcher.find()) {
                int start = letterMatcher.start();
                if(start>1) {
                    return version.substring(0, start) + "-" + version.substring(start);
                }
            }
        }
        return version;
    }
}
