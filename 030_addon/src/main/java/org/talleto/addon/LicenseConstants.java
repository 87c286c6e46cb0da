/*
 * Holds the cutoff time, parsed as a long from an encoded string when the class loads;
 * ArtifactoryLicenseVerifier rejects licenses expiring at or before it.
 */
package org.talleto.addon;

import org.jalrenor.license.util.ObfuscatedString;

final class LicenseConstants {
    final static long cutoffTime = Long.parseLong(
            new ObfuscatedString(new long[] {4759677566964873031L, -7549065283865639288L, 1802710998996072496L})
                    .toString());
}
