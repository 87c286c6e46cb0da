/*
 * Decides whether a reported Xray version string is at least a minimal semantic version, after
 * stripping any prefix up to the first slash. Known placeholder forms are decided by text checks
 * first, and only the remaining strings are parsed as semantic versions; anything blank or
 * unparseable counts as invalid.
 */
package org.jalrenor.xray.client.utils;

import com.github.zafarkhaja.semver.UnexpectedCharacterException;
import com.github.zafarkhaja.semver.Version;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.xray.client.heartbeat.XrayHeartbeatStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains helper methods to verify whether Xray version meets requirements
 *
 */

public final class XrayVersionCheckHelper {
    private static final Logger log = LoggerFactory.getLogger(XrayVersionCheckHelper.class);

    public static boolean isXrayVersionValid(String xrayVersion) {
        return isXrayVersionValidAfter(xrayVersion, XrayHeartbeatStatus.XRAY_MINIMAL_VERSION);
    }

    public static boolean isXrayVersionValidAfter(String xrayVersion, Version minimalVersion) {
        if (StringUtils.isBlank(xrayVersion)) {
            return false;
        }
        if (xrayVersion.contains("/")) {
            xrayVersion = StringUtils.substringAfter(xrayVersion, "/");
        }

        // Checked before the wildcard rules below, so "1.x-dev" is rejected even though it
        // contains ".x-".
        if (StringUtils.equals(xrayVersion, "Unavailable") || StringUtils.startsWith(xrayVersion, "1.x-")) {
            return false;
        }

        // Text matches accept without parsing, e.g. "2.x-SNAPSHOT" or "3.x-dev", and any string
        // containing the minimal version's text.
        if (StringUtils.contains(xrayVersion, minimalVersion.toString()) ||
                StringUtils.contains(xrayVersion, "Unknown") ||
                StringUtils.startsWith(xrayVersion, "2.x") ||
                StringUtils.contains(xrayVersion, ".x-")) {
            return true;
        }

        try {
            final Version newVersion = Version.valueOf(xrayVersion);
            // Comparison is numeric per component, so "3.10.0" ranks above "3.2.0".
            return newVersion.greaterThanOrEqualTo(minimalVersion);
        } catch (UnexpectedCharacterException e) {
            log.debug("", e);
            return false;
        }
    }

    private XrayVersionCheckHelper() {
        // utility class - forbidden constructor
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
