package org.talleto.addon;

import org.jalrenor.license.provider.PackedString;

/**
 * Class initialization throws ExceptionInInitializerError if the decoded text isn't a valid long.
 */
final class EncodedLongConstants {
    /**
     * Long value decoded from an obfuscated string when the class is loaded
     */
    static final long encodedValue = Long.parseLong(new PackedString(
            new long[] {-1179326087700623719L, 8726473304593806805L, -6560701423959402129L}).toString());
}
