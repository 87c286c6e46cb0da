/*
 * Strips build metadata from a semantic version string, keeping the normal version and any
 * pre-release part, and returns input that fails to parse unchanged.
 */
package org.jalrenor.repomd.npm.util.fixer.version;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;

import org.apache.commons.lang.StringUtils;

public class BuildFilter implements VersionFilter {

    @Override
    public String doFilter(String version) {
        try {
            Version parsedVersion = Version.valueOf(version);
            String preReleaseVersion = parsedVersion.getPreReleaseVersion();
            // For "1.2.3-beta+exp" this yields "1.2.3-beta", and for "1.2.3+exp" just "1.2.3".
            return parsedVersion.getNormalVersion() + (StringUtils.isNotBlank(preReleaseVersion) ? "-" + preReleaseVersion : "");
        } catch (ParseException | IllegalArgumentException e) {
            return version;
        }
    }
}
