/*
 * Holds one long constant, parsed at class initialization from the text of a PackedString built
 * from three longs.
 */
package org.talleto.addon;

import org.jalrenor.license.provider.PackedString;

final class LongConstantHolder {
    /**
     * If that text is not a valid long, Long.parseLong throws and class initialization fails.
     */
    static final long decodedValue =
            Long.parseLong(
                    new PackedString(new long[] {
                    -4873700134922997297L, 6770619590991978891L, 6129776817368068559L
            }).toString());
}
