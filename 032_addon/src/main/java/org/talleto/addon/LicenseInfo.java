package org.talleto.addon;

import org.jalrenor.license.provider.PackedString;

/**
 * If the decoded text is not a valid long, class initialization fails.
 */
final class LicenseInfo {

    /**
     * Numeric value decoded at class load time from an encoded long array.
     */
    static final long licenseValue = Long.parseLong(new PackedString(new long[]{ 9150017847608483469L,
            -3104125736001474119L, -736755370531027336L })
            .toString());

}
